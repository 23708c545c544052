/*
 * Three alert modes: NONE, POPUP or NOTIFICATION, and no others.
 */
package com.zenrotro.speedtrap;

public enum AlertType
{
	NONE,
	POPUP,
	NOTIFICATION
}
