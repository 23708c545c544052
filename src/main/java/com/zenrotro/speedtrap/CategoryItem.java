/*
 * Data for one category row: a label, an icon resource, a count, a category and a date string
 * formatted in advance.
 */
package com.zenrotro.speedtrap;

import java.text.DateFormat;
import java.util.Date;

public class CategoryItem {

	private int count;
	private String label;	
	private String date;
    private CameraType category;
    private int iconRes;

	public int getIconRes() {
		return iconRes;
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	public int getCount() {
		return count;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String _label) {
		label = _label;
	}
	public String getDate() {
		return date;
	}
	/**
	 * Negative counts are clamped to zero; for example, -3 is stored as 0.
	 */
	public void setCount(int count) {
		if (count < 0) {
			this.count = 0;
		} else {
			this.count = count;
		}
	}
	public void setCategory(CameraType category) {
		this.category = category;
	}	
	/**
	 * A null date is shown as a dash. Otherwise the default locale's date-time format is applied
	 * once, when the date is set.
	 */
	public void setDate(Date date) {
		if (date == null) {
			this.date = "-";
		} else {
			DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance();
			this.date = dateFormat.format(date);
		}
	}
}
