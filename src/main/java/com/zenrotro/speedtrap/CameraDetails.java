/*
 * Seven sound strings, each with its own getter and setter. Nothing here reads, checks or plays
 * them, and no field depends on another.
 */
package com.zenrotro.speedtrap;

/**
 * The alert sound uri of each camera category and of the ceased alarm; every field starts as an
 * empty string rather than null.
 */
public class CameraDetails
{
	private String fixedAutoveloxSound;
	private String mobileAutoveloxSound;
	private String boxSound;
	private String overtakingSound;
	private String trafficLightSound;
	private String tutorSound;
	private String ceasedAlarmSound;
	
	/**
	 * A setter given null stores null, so the empty-string default holds only until that field is
	 * set.
	 */
	public CameraDetails()
	{
		fixedAutoveloxSound = "";
		mobileAutoveloxSound = "";
		boxSound = "";
		overtakingSound = "";
		trafficLightSound = "";
		tutorSound = "";
		ceasedAlarmSound = "";
	}

	/**
	 * Returns the stored reference as it was set. The ceased-alarm sound is kept separate from the
	 * six camera-category sounds.
	 */
	public String getCeasedAlarmSound()
	{
		return ceasedAlarmSound;
	}

	public void setCeasedAlarmSound(String ceasedAlarmSound)
	{
		this.ceasedAlarmSound = ceasedAlarmSound;
	}

	public String getFixedAutoveloxSound()
	{
		return fixedAutoveloxSound;
	}

	/**
	 * No setter trims or validates its argument, so callers must supply whatever form their
	 * players expect.
	 */
	public void setFixedAutoveloxSound(String fixedAutoveloxSound)
	{
		this.fixedAutoveloxSound = fixedAutoveloxSound;
	}

	public String getMobileAutoveloxSound()
	{
		return mobileAutoveloxSound;
	}

	public void setMobileAutoveloxSound(String mobileAutoveloxSound)
	{
		this.mobileAutoveloxSound = mobileAutoveloxSound;
	}

	public String getBoxSound()
	{
		return boxSound;
	}

	public void setBoxSound(String boxSound)
	{
		this.boxSound = boxSound;
	}

	public String getOvertakingSound()
	{
		return overtakingSound;
	}

	public void setOvertakingSound(String overtakingSound)
	{
		this.overtakingSound = overtakingSound;
	}

	public String getTrafficLightSound()
	{
		return trafficLightSound;
	}

	public void setTrafficLightSound(String trafficLightSound)
	{
		this.trafficLightSound = trafficLightSound;
	}

	public String getTutorSound()
	{
		return tutorSound;
	}

	public void setTutorSound(String tutorSound)
	{
		this.tutorSound = tutorSound;
	}
}
