/*
 * Fixed policy: every camera starts at limit 250, and any step down gives 0.
 */
package com.zenrotro.speedtrap;

public class DefaultSpeedPolicy implements AlarmHandler
{
	@Override
	public int initialLimit(int distance)
	{
		return 250;
	}
	
	@Override
	public int stepDown(int currentValue)
	{
		switch (currentValue)
		{
		default:
			return 0;
		}
	}

}
