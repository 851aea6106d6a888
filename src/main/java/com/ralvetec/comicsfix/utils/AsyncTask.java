/*
 * execute moves the status from PENDING to RUNNING and runs doInBackground on a cached pool shared
 * by every task. It then posts onPostExecute to the main looper and sets FINISHED only after that
 * returns. publishProgress posts to the same handler, so progress posted during the background
 * work is delivered before the result.
 */
package com.ralvetec.comicsfix.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own AsyncTask: doInBackground runs on a pool thread, onProgressUpdate and
 * onPostExecute on the main thread. A task runs once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because execute writes it on the calling thread, the main thread sets FINISHED, and
	 * getStatus may read it from any thread.
	 */
	private volatile Status status = Status.PENDING;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	public final Status getStatus() {
		return status;
	}

	protected final void publishProgress(final Progress... values) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		if (status != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: " + status);
		}
		status = Status.RUNNING;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						// Set after onPostExecute, so getStatus still reads RUNNING inside
						// onPostExecute.
						status = Status.FINISHED;
					}
				});
			}
		});
		return this;
	}
}
