package com.ralvetec.comicsfix.net;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvetec.comicsfix.utils.AsyncTask;

public class BookLoadAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	public static BookLoadAsyncTask startLoad(String bookId, String url, Context context, boolean openOnFinish,
			ProgressBar progressBar, TextView coverTextView, String pages, Activity activity, String navigationUrl) {
		return null;
	}

	public static BookLoadAsyncTask updateReferences(String bookId, String url, Context context,
			ProgressBar progressBar, TextView coverTextView, String pages, Activity activity, String navigationUrl) {
		return null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}
}
