/*
 * On a broadcast, if Utils.isOnline reports a connection, starts PageCounterService with no count
 * extra, so it only sends the stored counts.
 */
package com.ralvetec.comicsfix.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvetec.comicsfix.utils.Utils;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Utils.isOnline(context)) {
			Intent i = new Intent(context, PageCounterService.class);
			context.startService(i);
		}
	}
}
