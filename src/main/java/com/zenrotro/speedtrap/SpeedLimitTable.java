/*
 * Two-step alarm table: stepDown maps 500 to 250 and any other value to 0.
 */
package com.zenrotro.speedtrap;

/**
 * Implementation of a discrete speed limit table
 * 
 *
 */
public class SpeedLimitTable implements AlarmHandler {

	@Override
	public int stepDown(int limit) {
		switch (limit) {
			case 500 :
				return 250;
			default :
				return 0;
		}
	}

	@Override
	public int initialLimit(int distance) {
		// Gives 250 for distances up to 250 or exactly 500, otherwise 500; e.g. 300 gives 500.
		return (distance <= 500 && (distance >= 500 || distance <= 250)) ? 250 : 500;
	}

}
