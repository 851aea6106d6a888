/*
 * startLoad either hands new views to the load already running for the book or creates, registers
 * and executes a new task. attach swaps in the progress bar, cover text and activity, and replays
 * the last percent at once. doInBackground runs on a pool thread and publishes a percent after
 * each page, while onProgressUpdate and onPostExecute touch the attached views on the main thread.
 * onPostExecute unregisters the load, restores the cover text, then either shows the failure toast
 * or reveals the remove button and, when asked, opens the reader.
 */
package com.ralvetec.comicsfix.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.comicsfix.R;
import com.ralvetec.comicsfix.ReaderActivity;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.utils.AsyncTask;
import com.ralvetec.comicsfix.utils.FsLog;
import com.ralvetec.comicsfix.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads a book for offline reading: pages 001.jpg..NNN.jpg of files_directory into
 * GlobalData.getBookDirectory()/bookId/, then navigation.xml where the server has one, then the
 * "loadfinish" marker that GlobalData.isBookExists looks for. Each file is written under a
 * ".part" name and renamed when complete, so a page on disk is always whole; a failed load writes
 * no marker, and the next load fetches only the missing pages. One load runs per book: a details
 * screen opened again takes the running load over through updateReferences.
 */
public class BookLoadAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	// Touched on the main thread only: startLoad, updateReferences and onPostExecute.
	private static final HashMap<String, BookLoadAsyncTask> loads = new HashMap<String, BookLoadAsyncTask>();

	private final String bookId;
	private final String url;
	private final String navigationUrl;
	private final int pages;
	private final Context context;
	private final boolean openOnFinish;
	private ProgressBar progressBar;
	private TextView coverTextView;
	private Activity activity;
	private int percent = 0;

	private BookLoadAsyncTask(String bookId, String url, Context context, boolean openOnFinish, String pages,
			String navigationUrl) {
		this.bookId = bookId;
		this.url = url;
		// The task can outlive the screen that started it, so this field holds the application
		// context; the screen itself is kept separately and replaced by attach.
		this.context = context.getApplicationContext();
		this.openOnFinish = openOnFinish;
		// With 0 as the fallback, a missing page count makes doInBackground return false before
		// any download.
		this.pages = Utils.tryParseInt(pages, 0);
		this.navigationUrl = navigationUrl;
	}

	public static BookLoadAsyncTask startLoad(String bookId, String url, Context context, boolean openOnFinish,
			ProgressBar progressBar, TextView coverTextView, String pages, Activity activity, String navigationUrl) {
		// A running load keeps its own settings, including openOnFinish; only the views and
		// activity passed here are taken over.
		BookLoadAsyncTask running = updateReferences(bookId, url, context, progressBar, coverTextView, pages, activity,
				navigationUrl);
		if (running != null)
			return running;
		BookLoadAsyncTask task = new BookLoadAsyncTask(bookId, url, context, openOnFinish, pages, navigationUrl);
		// Registered before execute, so a second startLoad for the same book in the same
		// main-thread turn finds this task.
		loads.put(bookId, task);
		task.attach(progressBar, coverTextView, activity);
		task.execute();
		return task;
	}

	public static BookLoadAsyncTask updateReferences(String bookId, String url, Context context,
			ProgressBar progressBar, TextView coverTextView, String pages, Activity activity, String navigationUrl) {
		BookLoadAsyncTask task = loads.get(bookId);
		// Only a PENDING or RUNNING task is reused; otherwise the caller starts a fresh one.
		if (task == null || task.getStatus() == Status.FINISHED)
			return null;
		task.attach(progressBar, coverTextView, activity);
		return task;
	}

	private void attach(ProgressBar progressBar, TextView coverTextView, Activity activity) {
		this.progressBar = progressBar;
		this.coverTextView = coverTextView;
		this.activity = activity;
		// Replays the stored percent, so a newly attached bar and cover text show progress at once
		// rather than waiting for the next page; even at 0 this makes the bar visible.
		onProgressUpdate(percent);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File root = GlobalData.getBookDirectory();
		// Any of these returns false, which onPostExecute turns into the failure toast.
		if (root == null || pages <= 0 || url == null || url.length() == 0)
			return false;
		File dir = new File(root, bookId);
		dir.mkdirs();
		for (int i = 1; i <= pages; i++) {
			String name = String.format(Locale.US, "%03d.jpg", i);
			File f = new File(dir, name);
			// Pages already on disk are skipped, so a retried load resumes. Any code other than
			// 200, including -1 for a failure, ends the whole load.
			if (!f.exists() && DataGate.download(url + "/" + name, f) != HttpURLConnection.HTTP_OK)
				return false;
			// Integer percent of pages done: with 12 pages, page 3 publishes 3*100/12 = 25 and the
			// last page publishes 100.
			publishProgress(i * 100 / pages);
		}
		// most books have none: only a 404 passes for that
		int nav = navigationUrl == null ? HttpURLConnection.HTTP_OK : DataGate.download(navigationUrl, new File(dir, "navigation.xml"));
		// Any other code, or -1, fails the load before the marker is written.
		if (nav != HttpURLConnection.HTTP_OK && nav != HttpURLConnection.HTTP_NOT_FOUND)
			return false;
		try {
			// createNewFile returns false when the marker already exists; that case goes to
			// GlobalData.isBookExists instead of failing the load outright.
			return new File(dir, "loadfinish").createNewFile() || GlobalData.isBookExists(bookId);
		} catch (Exception e) {
			FsLog.log(e);
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Kept so attach can replay it to views that arrive later.
		percent = values[0];
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			// Max is set on each update because a newly attached bar may come from a fresh layout.
			progressBar.setMax(100);
			progressBar.setProgress(percent);
		}
		if (coverTextView != null)
			coverTextView.setText(context.getString(R.string.reader_loading, percent));
	}

	@Override
	protected void onPostExecute(Boolean done) {
		// Removed before any early return, so after success or failure the next startLoad for this
		// book creates a new task.
		loads.remove(bookId);
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		if (coverTextView != null)
			coverTextView.setText(R.string.details_read_now);
		if (!done) {
			Toast.makeText(context, R.string.reader_load_failed, Toast.LENGTH_LONG).show();
			return;
		}
		// The reader opens from the attached activity while it is still showing; otherwise it
		// opens from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
		boolean alive = activity != null && !activity.isFinishing();
		View remove = alive ? activity.findViewById(R.id.details_remove_book) : null;
		if (remove != null)
			remove.setVisibility(View.VISIBLE);
		if (openOnFinish) {
			Intent i = new Intent(alive ? activity : context, ReaderActivity.class);
			JSONObject d = GlobalData.loadBookCache(bookId);
			i.putExtra(ReaderActivity.BOOK_ID, bookId);
			// The title comes from the cached book data; with no cache the reader gets an empty
			// name.
			i.putExtra(ReaderActivity.BOOK_NAME, d == null ? "" : d.optString("title"));
			if (!alive)
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			(alive ? activity : context).startActivity(i);
		}
	}
}
