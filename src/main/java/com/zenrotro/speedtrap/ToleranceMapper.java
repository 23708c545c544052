/*
 * Maps a distance in meters to a threshold of 1000, 500 or 250, and steps a threshold down to the
 * next smaller one.
 */
package com.zenrotro.speedtrap;

public class ToleranceMapper implements AlarmHandler {
    @Override
    public int stepDown(int step) {
        int nextStep = 0;
        switch (step) {
            case 500:
                nextStep = 250;
                break;
            case 1000:
                nextStep = 500;
                break;
        }
        // Any step other than 1000 or 500, including 250, yields 0.
        return nextStep;
    }

    @Override
    public int initialLimit(int distance) {
        int baseLimit = 0;
        // Exact boundaries yield 0: a distance of 1000, 500 or 250 returns 0, while 700 returns
        // 1000.
        if (distance > 1000 || distance < 1000 && distance > 500)
            baseLimit = 1000;
        else if (distance < 500 && distance > 250)
            baseLimit = 500;
        else if (distance < 250 && distance > 0)
            baseLimit = 250;
        return baseLimit;
    }
}
