/*
 * Sets up the process once: it installs the error handler, gives DataGate the server address from
 * resources and builds the stores, and it lazily hands out a single shared analytics Tracker.
 */
package com.ralvetec.comicsfix;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.ralvetec.comicsfix.data.BookmarkStorage;
import com.ralvetec.comicsfix.data.HistoryStorage;
import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.view.ErrorHandler;

public class ComixFixApplication extends Application
{
	private Tracker tracker;

	@Override
	public void onCreate()
	{
		super.onCreate();
		new ErrorHandler().init(this);
		DataGate.setServerUrl(getString(R.string.server_url));
		initStorage();
	}

	/**
	 * Builds the stores anew, for example for a user who has just signed in.
	 */
	public void initStorage()
	{
		HistoryStorage.build(this);
		ReadingListStorage.build(this);
		BookmarkStorage.getInstance().init(this);
	}

	/**
	 * Synchronized so that first calls arriving at the same time still create just one Tracker,
	 * which is then kept for the process.
	 */
	public synchronized Tracker getTracker()
	{
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}
}
