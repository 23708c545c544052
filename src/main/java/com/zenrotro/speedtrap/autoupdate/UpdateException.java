/*
 * Checked exception the update tasks throw, carrying just a message.
 */
package com.zenrotro.speedtrap.autoupdate;

public class UpdateException extends Exception {

	public UpdateException(String message) {
		super(message);
	}
}
