/*
 * Builds the home screen's shelf list in the background, either from a cached JSON file saved for
 * the same user or by calling several web services. A network load fetches the shelf list, then
 * each shelf's comics, swaps a "Featured Series" shelf for one built from a series lookup, and
 * inserts the user's own books after the entry at index 1. After each shelf a copy of the growing
 * result is posted to the callback, and onPostExecute sends the final result again.
 */
package com.ralvetec.comicsfix.net;

import android.content.Context;
import android.os.Handler;

import com.ralvetec.comicsfix.R;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HomeStorage;
import com.ralvetec.comicsfix.utils.AsyncTask;
import com.ralvetec.comicsfix.utils.FsLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAsyncTask extends AsyncTask<Void, Void, Void> {
	// cache_old = 2h
	private final long CACHE_OLD = 2 * 60 * 60 * 1000;

	/**
	 * Created in the constructor, so its posts run on the Looper of the thread that builds the
	 * task.
	 */
	private Handler handler;

	private DataGateAsyncTask.DataGateCallback callback;
	private String uid;
	private JSONObject result;
	private Context context;

	public HomeAsyncTask(DataGateAsyncTask.DataGateCallback callback, String uid, Context context) {
		super();
		this.callback = callback;
		this.uid = uid;
		handler = new Handler();
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A fresh cache for this uid has already set result, so no request is made.
		if (!loadCache()) {
			try {
				String homeStr = DataGate.execute("webservice_home_screen.php", new ArrayList<DataGate.Param>());
				result = new JSONObject(homeStr);
				JSONArray array = result.optJSONArray("post");
				JSONArray newArray = new JSONArray();
				newArray.put(0, array.optJSONObject(0));
				result.put("post", newArray);

				// i walks the server's array while n is the slot in newArray; n runs one ahead of
				// i once the "your books" shelf goes in. With entries A, B, C and a uid, newArray
				// becomes A, B, your books, C.
				for (int i = 1, n = 1; i < array.length(); i++, n++) {
					String tid = array.optJSONObject(i).optString("id");

					ArrayList<DataGate.Param> p = new ArrayList<DataGate.Param>();
					p.add(new DataGate.Param("tid", tid));
					String collectionStr = DataGate.execute("webservice_get_collection_comicv1.php", p);
					JSONObject collectionObj = new JSONObject(collectionStr);
					// Each shelf's comics come from a second request keyed by the shelf's id; a
					// reply lacking "post" throws and ends the load.
					array.optJSONObject(i).put("comic", collectionObj.optJSONObject("post").optJSONArray("comic"));
					// put node with new index
					JSONObject newObj = array.optJSONObject(i);
					if (newObj.optString("title").equals("Featured Series")) {
						newObj = buildFeaturedSeries(newObj);
					}
					newArray.put(n, newObj);

					// build "Your comics" item
					if (i == 1 && uid != null) {

						ArrayList<DataGate.Param> p2 = new ArrayList<DataGate.Param>();
						p2.add(new DataGate.Param("uid", uid));
						String myBooksStr = DataGate.execute("webservice_get_comic_of_same_author.php", p2);
						JSONArray myBooksTmp = new JSONObject(myBooksStr).optJSONArray("post");

						if (myBooksTmp != null) {
							myBooksTmp = filterBooks(myBooksTmp);
							JSONObject myBooks = new JSONObject();
							myBooks.put("title", context.getString(R.string.home_shelf_your_books));
							myBooks.put("comic", myBooksTmp);
							newArray.put(++n, myBooks);
						}

					}

					sendCallback();
				}

				// only a complete load is cached
				saveToCache();
			} catch (Exception e) {
				FsLog.log(e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (callback != null) {
			// The final result goes out under the home-screen key and then under "home_finish".
			callback.onDataLoad("webservice_home_screen.php", this.result);
			callback.onDataLoad("home_finish", this.result);
		}
	}

	private void sendCallback() throws JSONException {
		// a copy: this thread goes on changing result while the main thread reads what it was sent
		final JSONObject sent = new JSONObject(result.toString());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onDataLoad("webservice_home_screen.php", sent);
				}
			}
		});
	}

	/**
	 * Keeps, in their order, only the entries whose "type" is "comicbook".
	 */
	private JSONArray filterBooks(JSONArray inArr) {
		JSONArray outArr = new JSONArray();
		for (int i = 0; i < inArr.length(); i++) {
			if (inArr.optJSONObject(i).optString("type").equals("comicbook")) {
				outArr.put(inArr.optJSONObject(i));
			}
		}

		return outArr;
	}

	/**
	 * Title and series id come from the shelf's first comic when there is one, else from the
	 * defaults. Each book in the series reply is tagged with type "comicbook" and that age rating,
	 * and failures are swallowed, returning whatever was filled so far.
	 */
	private JSONObject buildFeaturedSeries(JSONObject shelf) {
		JSONObject featuredShelf = new JSONObject();
		try {

			String nid = "1311";
			String age = "18";
			String title = "Featured Series: The Boys";

			if (shelf.optJSONArray("comic") != null
					&& shelf.optJSONArray("comic").length() > 0) {
				JSONObject firstCollection = shelf.optJSONArray("comic").optJSONObject(0);
				nid = firstCollection.optString("nid");
				age = firstCollection.optString("field_age_rating");
				title = shelf.optString("title")+": "+firstCollection.optString("title");
			}

			featuredShelf.put("title", title);

			ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
			params.add(new DataGate.Param("nid", nid));
			String seriesReply = DataGate.execute("webservice_series_by_nid.php", params);
			JSONArray seriesArr = new JSONObject(seriesReply).optJSONArray("comic");
			for (int i = 0; i < seriesArr.length(); i++) {
				JSONObject book = seriesArr.optJSONObject(i);
				book.put("type", "comicbook");
				book.put("field_age_rating", age);
			}
			featuredShelf.put("comic", seriesArr);
		} catch (Exception e) {
		}

		return featuredShelf;

	}

	private void saveToCache() {
		try {
			File homeCache = new File(GlobalData.getHomeCacheDirectory(), "home");
			// String.valueOf turns a null uid into "null", and loadCache compares it the same way.
			result.put("uid", String.valueOf(uid)); // the user whose "your books" shelf it holds
			FileOutputStream fos = new FileOutputStream(homeCache);
			try {
				fos.write(result.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			FsLog.log(e);
		}
	}

	private boolean loadCache() {
		try {
			File homeCache = new File(GlobalData.getHomeCacheDirectory(), "home");
			if (homeCache.exists()) {
				FileInputStream fis = new FileInputStream(homeCache);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				reader.close();
				fis.close();

				JSONObject obj = new JSONObject(out.toString());
				// HomeStorage gets the cached data even when it is too old or belongs to another
				// user.
				HomeStorage.setData(obj);

				if ((new Date().getTime() - homeCache.lastModified()) < CACHE_OLD && obj.optString("uid").equals(String.valueOf(uid))) {
					result = obj;
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

}
