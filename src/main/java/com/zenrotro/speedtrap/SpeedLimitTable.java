package com.zenrotro.speedtrap;

/**
 * Implementation of a discrete speed limit table
 * 
 *
 */
public class SpeedLimitTable implements AlarmHandler {

	@Override
	public int stepDown(int currentVelocity) {
		switch (currentVelocity) {
			case 500 :
				return 250;
			default :
				return 0;
		}
	}

	@Override
	public int initialLimit(int currentVelocity) {
		return (currentVelocity <= 500 && (currentVelocity >= 500 || currentVelocity <= 250)) ? 250 : 500;
	}

}
