/*
 * One camera point with position, category, speed and direction data, plus the per-pass state used
 * while alerting. That state is an active flag, a distance limit driven by an AlarmHandler policy,
 * and detection and miss counters that suppress and flag the camera. The limit methods need
 * setPolicy first and throw MissingPolicyException otherwise. reset clears all pass state, policy
 * included, but leaves position, category, speed and direction untouched.
 */
package com.zenrotro.speedtrap;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class SpeedCamera
{
	private int speed;
	private float latitude;
	private float longitude;
	private int icon;
	/**
	 * A distance threshold compared against the given distance. It is 0 until resetLimit runs.
	 */
	private int currentLimit;
	private CameraType category;
	private boolean active;
	/**
	 * suppressed and flagged are both set when detections passes 3, and clearFlag resets only
	 * flagged.
	 */
	private boolean suppressed;
	private int detections;
	private int misses;
	private boolean flagged;
	/**
	 * -1 means no known direction, as isValid tests.
	 */
	private int direction;
	private int directionMode;
	private AlarmHandler policy;

	/**
	 * active is never assigned here, so it starts false. The policy stays null until setPolicy.
	 */
	public SpeedCamera(float latitude, float longitude, int speed, int icon, CameraType category, int direction, int directionMode)
	{
		setLatitude(latitude);
		setLongitude(longitude);
		setIcon(icon);
		currentLimit = 0;
		policy = null;
		this.speed = speed;
		this.category = category;
		suppressed = false;
		detections = 0;
		misses = 0;
		flagged = false;
		this.direction = direction;
		this.directionMode = directionMode;
	}

	public int getSpeed()
	{
		return speed;
	}

	public int getDirection()
	{
		return direction;
	}

	// direction mode: 0 = undefined, 1 = forward, 2 = backward
	public boolean isValid()
	{
		// Valid only with a known direction (-1 means none) and a defined direction mode.
		return (direction != -1) && (directionMode != 0);
	}

	public boolean isForwardDirection()
	{
		return directionMode == 1;
	}

	public boolean isBackwardDirection()
	{
		return directionMode == 2;
	}

	public float getLatitude()
	{
		return latitude;
	}

	public void setLatitude(float latitude)
	{
		this.latitude = latitude;
	}

	public float getLongitude()
	{
		return longitude;
	}

	public void setLongitude(float longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * Builds a fresh Location on each call under the GPS provider name, widening the float
	 * coordinates to double. No time, speed or accuracy is set.
	 */
	public Location toLocation()
	{
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}

	public int getIcon()
	{
		return icon;
	}

	public void setIcon(int icon)
	{
		this.icon = icon;
	}

	public void setPolicy(AlarmHandler policy)
	{
		this.policy = policy;
	}
	
	/**
	 * Steps the limit down only when the given distance is below it; with limit 0 nothing is lowered.
	 */
	public boolean reduceLimit(int distance) throws MissingPolicyException
	{
		boolean lowered = false;
		if (policy == null)
			throw new MissingPolicyException();
		
		// Example with DefaultSpeedPolicy: limit 250 and distance 180 returns true and sets the
		// limit to 0. A following distance of 100 returns false.
		if (distance < currentLimit)
		{
			lowered = true;
			currentLimit = policy.stepDown(currentLimit);
		}
		return lowered;
	}
	
	public void resetLimit(int distance) throws MissingPolicyException
	{
		if (policy == null)
			throw new MissingPolicyException();
		
		// The policy picks the starting limit from the distance. DefaultSpeedPolicy ignores the
		// distance and returns 250.
		currentLimit = policy.initialLimit(distance);
	}

	public CameraType getCategory()
	{
		return category;
	}

	public boolean isActive()
	{
		return active;
	}

	public void activate()
	{
		active = true;
	}

	/**
	 * Because the policy is cleared, setPolicy must be called again before resetLimit or
	 * reduceLimit, or they throw.
	 */
	public void reset()
	{
		active = false;
		currentLimit = 0;
		policy = null;
		suppressed = false;
		detections = 0;
		misses = 0;
		flagged = false;
	}

	/**
	 * Calls one to three return false. The fourth call, with detections at 4, sets suppressed and
	 * flagged and returns true. Later calls only zero misses and return true.
	 */
	public boolean registerDetection()
	{
		if (suppressed)
		{
			misses = 0;
			return true;
		}
		detections++;
		if (detections > 3)
		{
			suppressed = true;
			flagged = true;
			return true;
		}
		return false;
	}

	public boolean isSuppressed()
	{
		return suppressed;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public void clearFlag()
	{
		flagged = false;
	}

	/**
	 * Returns true from the third call on. Only reset, or a detection while suppressed, sets
	 * misses back to zero.
	 */
	public boolean registerMiss()
	{
		misses++;
		if (misses > 2)
			return true;
		return false;
	}

	/**
	 * Returns null for any category without a case below.
	 */
	public static String getCategoryName(Context c, CameraType category)
	{
		String cat = null;
		switch (category)
		{
		case AUTOVELOX_FIXED:
			cat = c.getResources().getString(R.string.category_fixed_autovelox);
			break;
		case AUTOVELOX_MOBILE:
			cat = c.getResources().getString(R.string.category_mobile_autovelox);
			break;
		case BOX:
			cat = c.getResources().getString(R.string.category_box);
			break;
		case TUTOR:
			cat = c.getResources().getString(R.string.category_tutor);
			break;
		case OVERTAKING:
			cat = c.getResources().getString(R.string.category_overtaking);
			break;
		case TRAFFIC_LIGHT:
			cat = c.getResources().getString(R.string.category_traffic_light);
			break;
		}
		return cat;
	}
}
