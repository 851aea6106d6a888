/*
 * Keeps per-book page-flip counts in a serialized map file in app storage and sends them to the
 * server. Each start adds the intent's count, if any, to the stored total for that book. When
 * online it then fires one request per book and empties the map, and in every case it writes the
 * map back.
 */
package com.ralvetec.comicsfix.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PageCounterService extends Service {
	public static String COUNT = "count";
	public static String BOOK_ID = "bookid";
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			HashMap<String, Integer> pageCounterMap = loadPageCounter();

			// a restart with no intent still sends the counts kept
			if (intent != null && intent.hasExtra(COUNT)) {
				int count = intent.getIntExtra(COUNT, 0);
				String bookId = intent.getStringExtra(BOOK_ID);
				// Counts add up per book id: a stored 3 for a book plus an intent count of 2
				// stores 5.
				if (pageCounterMap.get(bookId)!=null) {
					count += pageCounterMap.get(bookId);
				}
				pageCounterMap.put(bookId, count);
			}

			if (Utils.isOnline(this)) {
				String uid = GlobalData.getUserInfo(this).optString("uid");
				for (String b : pageCounterMap.keySet()) {
					ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
					params.add(new DataGate.Param("nid", b));
					params.add(new DataGate.Param("incr", pageCounterMap.get(b) + ""));
					params.add(new DataGate.Param("uid", uid));
					// Each request runs asynchronously with no callback.
					new DataGateAsyncTask("ajax/page_flip_add", params, null).execute();
				}
				// The map is cleared as soon as the requests are started, without waiting for
				// their outcome.
				pageCounterMap.clear();
			}
			savePageCounter(pageCounterMap);
		} catch (Exception e) {

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A missing or unreadable file yields an empty map.
	 */
	private HashMap<String, Integer> loadPageCounter() {
		HashMap<String, Integer> pageCounterMap = new HashMap<String, Integer>();

		File f = new File(getFilesDir(), "pageCounter");
		try {
			if (f.exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
				pageCounterMap = (HashMap<String, Integer>) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
		}
		return pageCounterMap;
	}

	/**
	 * Overwrites the whole file with the given map; any failure is ignored.
	 */
	private void savePageCounter(HashMap<String, Integer> pageCounterMap) {
		File f = new File(getFilesDir(), "pageCounter");
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(pageCounterMap);
			oos.close();
		} catch (Exception e) {
		}
	}
}
