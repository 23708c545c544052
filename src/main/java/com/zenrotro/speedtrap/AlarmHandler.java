/*
 * Contract for converting an integer speed value into km/h or mph.
 */
package com.zenrotro.speedtrap;

public interface AlarmHandler {
	int convertToKmh(int speed);
	int convertToMph(int speed);
}
