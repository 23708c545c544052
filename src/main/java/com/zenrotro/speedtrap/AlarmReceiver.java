/*
 * Stops the TrapTracker service whenever any broadcast reaches this receiver; the intent's action
 * and extras are ignored.
 */
package com.zenrotro.speedtrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent stopIntent = new Intent(context, TrapTracker.class);
	    context.stopService(stopIntent);
	}
}
