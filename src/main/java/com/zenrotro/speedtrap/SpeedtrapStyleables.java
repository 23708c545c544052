package com.zenrotro.speedtrap;

/**
 * Styleables of the custom preferences, taken from the generated R.
 */
public final class SpeedtrapStyleables {
	public static final class DialogStyleables {
		/**
		 * Attributes max (index 0), min (index 1) and unit (index 2) of the dialog preferences.
		 */
		public static final int[] BarDialogPreference = R.styleable.BarDialogPreference;
	}
}
