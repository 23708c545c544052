package com.zenrotro.speedtrap;

import java.text.DateFormat;
import java.util.Date;

/**
 * Display values for one category card; the date is kept as preformatted text.
 */
public class CategoryItem
{
	private CameraType category;
	private int iconRes;
	private String label;
	private int count;
	private String date;
	
	public int getIconRes()
	{
		return iconRes;
	}
	
	public void setIconRes(int iconRes)
	{
		this.iconRes = iconRes;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getDate()
	{
		return date;
	}

	/**
	 * Negative counts are clamped, so -1 is shown as 0.
	 */
	public void setCount(int count)
	{
		if (count < 0)
			this.count = 0;
		else
			this.count = count;
	}
	
	public void setCategory(CameraType category)
	{
		this.category = category;
	}
	
	/**
	 * A missing date shows "-" instead of an empty field.
	 */
	public void setDate(Date date)
	{
		if (date == null)
			this.date = "-";
		else
			this.date = DateFormat.getDateTimeInstance().format(date);
	}
}
