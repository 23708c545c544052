package com.zenrotro.speedtrap;

/**
 * Text details of one camera; every field starts as an empty string rather than null.
 */
public class CameraDetails
{
	private String location;
	private String region;
	private String direction;
	private String province;
	private String comment;
	private String source;
	private String reference;
	
	public CameraDetails()
	{
		location = "";
		region = "";
		direction = "";
		province = "";
		comment = "";
		source = "";
		reference = "";
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getDirection()
	{
		return direction;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public String getProvince()
	{
		return province;
	}

	public void setProvince(String province)
	{
		this.province = province;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}
}
