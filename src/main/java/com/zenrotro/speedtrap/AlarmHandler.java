/*
 * Contract of an alarm distance policy: the first alarm distance and the next one down.
 */
package com.zenrotro.speedtrap;

public interface AlarmHandler {
	int initialLimit(int distance);
	int stepDown(int limit);
}
