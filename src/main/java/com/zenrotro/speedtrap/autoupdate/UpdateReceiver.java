/*
 * Forwards broadcasts carrying the provider UPDATE action to ProviderService as queued work; a
 * null or other action is ignored.
 */
package com.zenrotro.speedtrap.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.zenrotro.provider.UPDATE".equals(action))
			ProviderService.startUpdate(context, intent);
	}

}
