package com.ralvetec.comicsfix;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of the plain screens: each resume sends a screen view, as BrowseActivity does.
 */
public class AnalyticsActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		Tracker t = ((ComixFixApplication) getApplication()).getTracker();
		if (t != null)
		{
			t.setScreenName(getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
}
