/*
 * Builds a live, case-insensitive search over the comics already loaded for the home screen.
 * loadData gathers the comic entries from HomeStorage once, removes repeats and applies the age
 * filter into books. If that data is not there yet, a handler polls every second until it arrives,
 * then loads and reruns the search. Each edit of the header's text field calls makeSearch, which
 * matches the query against the title and creator fields and installs a fresh SearchListAdapter
 * that bolds the match. Tapping a row opens either a book or a series screen.
 */
package com.ralvetec.comicsfix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HomeStorage;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchActivity extends BaseListActivity {

	public static String DATA = "DATA";

	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	private EditText searchEditText;

	private Typeface tf;

	private TextWatcher textWatcher;

	/**
	 * Filtered, de-duplicated list that every search scans; it stays null until loading succeeds,
	 * and makeSearch does nothing while it is null.
	 */
	private JSONArray books;

	private Handler handler;
	/**
	 * Reposts itself through handler until home data exists; handler is created only when loadData
	 * had to wait.
	 */
	private Runnable waiter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		imageLoader = new ImageLoader(this, 100);
		tf = Typeface.createFromAsset(getAssets(), "fonts/AAUX PRO THIN.TTF");

		// If data must be waited for, the first poll runs a second later, after searchEditText
		// below is assigned, so the poll's makeSearch call finds the field.
		loadData();

		View headerView = inflater.inflate(R.layout.search_header, null);
		setHeader(headerView);

		searchEditText = (EditText) headerView
				.findViewById(R.id.search_edit_text);
		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke rebuilds the whole result list from books.
				makeSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		searchEditText.addTextChangedListener(textWatcher);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
				// The item comes from the current adapter, so position indexes the filtered
				// results, not books.
				JSONObject book = (JSONObject) listView.getAdapter().getItem(position);
				showBookOrSeries(book);
			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		searchEditText.removeTextChangedListener(textWatcher);
		listView.setOnItemClickListener(null);
		// Stops further polling once the activity is gone; handler stays null when data was ready
		// at start.
		if (handler != null)
			handler.removeCallbacks(waiter);
	}

	// ListView adapter
	class SearchListAdapter extends BaseAdapter {

		JSONArray searchArray;
		String searchText;

		public SearchListAdapter(JSONArray searchArray, String searchText) {
			this.searchArray = searchArray;
			this.searchText = searchText;
		}

		@Override
		public int getCount() {
			return searchArray.length();
		}

		@Override
		public Object getItem(int position) {
			return searchArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows share id 0; clicks rely on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (view == null)
				view = inflater.inflate(R.layout.history_item, null);

			JSONObject book = searchArray.optJSONObject(position);

			String name = book.optString("title");
			String imgUrl = book.optString("image");
			imgUrl = Utils.buildCoverUrl(imgUrl);

			String line2 = "";
			// For name "Batman Returns" and query "man", startI is 3 and endI is 6; inserting
			// "</b>" at 6 before "<b>" at 3 keeps startI valid and gives "Bat<b>man</b> Returns".
			int startI = name.toLowerCase().indexOf(searchText);
			if (startI < 0) {
				// Insertion order sets priority: writers, then artists, cover art, colors and
				// letters, and the first role with a match supplies the second line.
				HashMap<String, JSONArray> authorsMap = new LinkedHashMap<String, JSONArray>();

				authorsMap.put(
						getString(R.string.details_written_by),
						book.optJSONArray("field_writers"));

				authorsMap.put(
						getString(R.string.details_art_by),
						book.optJSONArray("field_artist_s"));

				JSONArray arr = new JSONArray();
				// Single-valued fields are wrapped in one-element arrays so buildCreatorString
				// handles every role the same way.
				arr.put(book.optString("field_cover_art_by"));
				authorsMap.put(
						getString(R.string.details_cover_art_by),
						arr);

				arr = new JSONArray();
				arr.put(book.optString("field_colorist"));
				authorsMap.put(
						getString(R.string.browse_colors_by),
						arr);

				arr = new JSONArray();
				arr.put(book.optString("field_letterer"));
				authorsMap.put(
						getString(R.string.browse_letter_by),
						arr);

				for (String key : authorsMap.keySet()) {
					line2 = buildCreatorString(authorsMap.get(key));
					if (line2 != null) {
						line2 = key + line2;
						break;
					}
				}

				// When no role matched, line2 holds the null from the last attempt, so it is reset
				// to show nothing.
				if (line2 == null)
					line2 = "";
			} else {
				int endI = startI + searchText.length();
				StringBuilder builder = new StringBuilder(name);
				builder.insert(endI, "</b>");
				builder.insert(startI, "<b>");
				name = builder.toString();
			}

			// render UI
			ImageView iv = (ImageView) view.findViewById(R.id.history_cover);
			TextView tvName = (TextView) view.findViewById(R.id.history_name);
			TextView line2TextView = (TextView) view
					.findViewById(R.id.history_date);

			imageLoader.DisplayImage(imgUrl, iv);
			// Html.fromHtml turns the inserted tags into bold text.
			tvName.setText(Html.fromHtml(name));
			line2TextView.setText(Html.fromHtml(line2));
			tvName.setTypeface(tf);
			line2TextView.setTypeface(tf);

			return view;
		}

		/**
		 * Returns the first entry containing searchText with that part bolded, or null when arr is
		 * null or nothing matches.
		 */
		private String buildCreatorString(JSONArray arr) {
			String result = null;
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					String item = arr.optString(i);

					int startI = item.toLowerCase().indexOf(searchText);
					if (startI >= 0) {
						int endI = startI + searchText.length();
						StringBuilder builder = new StringBuilder(item);
						builder.insert(endI, "</b>");
						builder.insert(startI, "<b>");
						result = builder.toString();
						break;
					}
				}
			}
			return result;
		}

	}

	private void loadData() {
		// get books from home screen
		try {
			if (HomeStorage.getData() != null) {
				JSONArray array = HomeStorage.getData().optJSONArray("post");

				// books is set only once filtered: a failed load leaves no list, not an unfiltered one
				JSONArray found = new JSONArray();
				// a book on several shelves is listed once
				HashSet<String> seen = new HashSet<String>();

				// Scanning starts at index 2, so the first two entries of "post" are never
				// searched.
				for (int i = 2; i < array.length(); i++) {
					JSONArray comicArr = array.optJSONObject(i).optJSONArray(
							"comic");
					if (comicArr != null) {
						for (int c = 0; c < comicArr.length(); c++) {
							// Set.add returns false for an nid already seen, so only a book's
							// first occurrence is kept.
							if (seen.add(comicArr.optJSONObject(c).optString("nid")))
								found.put(comicArr.optJSONObject(c));
						}
					}
				}

				// filter by age rating
				int age = Integer.parseInt(GlobalData.getAge(this));
				books = Utils.applyAgeAndAdminFilter(found, age,
						"field_age_rating");

			} else {
				doWaitDataLoad();
			}
		} catch (Exception e) {
		}
	}

	private void doWaitDataLoad() {
		// Progress stays visible until a poll finds the data.
		progressBar.setVisibility(View.VISIBLE);
		waiter = new Runnable() {
			@Override
			public void run() {
				if (HomeStorage.getData() == null) {
					handler.postDelayed(waiter, 1000);
				} else {
					progressBar.setVisibility(View.GONE);
					loadData();
					// a query typed while waiting
					makeSearch();
				}
			}
		};

		handler = new Handler();
		handler.postDelayed(waiter, 1000);
	}

	private void makeSearch() {
		if (books != null) {
			// The query is lowercased to match the lowercased fields, and the adapter receives the
			// same text for highlighting.
			String searchText = searchEditText.getText().toString()
					.toLowerCase();
			JSONArray searchArray = new JSONArray();
			// An empty query leaves searchArray empty, which clears the list.
			if (!searchText.isEmpty()) {

				for (int i = 0; i < books.length(); i++) {
					String title = books.optJSONObject(i).optString("title")
							.toLowerCase();
					// optString on an array field yields the array's JSON text, so the query is
					// matched against that whole text.
					String writers = books.optJSONObject(i)
							.optString("field_writers").toLowerCase();
					String artists = books.optJSONObject(i)
							.optString("field_artist_s").toLowerCase();
					String cover = books.optJSONObject(i)
							.optString("field_cover_art_by").toLowerCase();
					String colorist = books.optJSONObject(i)
							.optString("field_colorist").toLowerCase();
					String letterer = books.optJSONObject(i)
							.optString("field_letterer").toLowerCase();
					// optString gives the text "null" for a JSON null, so these are blanked;
					// otherwise a query such as "nul" would match every book lacking a colorist.
					if (cover.equals("null"))
						cover = "";
					if (colorist.equals("null"))
						colorist = "";
					if (letterer.equals("null"))
						letterer = "";

					if (title.contains(searchText)
							|| writers.contains(searchText)
							|| artists.contains(searchText)
							|| cover.contains(searchText)
							|| colorist.contains(searchText)
							|| letterer.contains(searchText)) {
						searchArray.put(books.optJSONObject(i));
					}
				}
			}

			listView.setAdapter(new SearchListAdapter(searchArray, searchText));
		}
	}

	private void showBookOrSeries(JSONObject book) {
		// Entries of any other type do nothing when tapped.
		if (book.optString("type").equals("comicbook")) {
			Intent intent = new Intent(this, BookDetailsActivity.class);
			intent.putExtra(BookDetailsActivity.BOOK_ID, book.optString("nid"));
			startActivity(intent);
		}
		else if (book.optString("type").equals("series")) {
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("SERIES_ID", book.optString("nid"));
			intent.putExtra("SERIES_NAME", book.optString("title"));
			startActivity(intent);
		}
	}

}
