/*
 * Lists the books for one creator, publisher or genre chosen in BrowseActivity. onCreate reads the
 * tab id from the intent and calls the service for that tab with the creator name, publisher id or
 * genre id. onDataLoad pulls the book array out of the reply, whose shape differs per service. It
 * then filters the array by the user's age, sorts it and installs the adapter. Rows show the cover
 * and the title; on the creator tab they also show the creator's role, with the name in bold.
 * Tapping a row opens a book's details or a series.
 */
package com.ralvetec.comicsfix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.net.ComparatorWithNumbers;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BrowseBooksActivity extends BaseListActivity implements DataGateAsyncTask.DataGateCallback {
    /**
     * Holds the publisher id or the genre id, depending on the tab.
     */
    private String publisherGenreId;
    /**
     * Set only on the creators tab; buildCreatorString compares each credited name against it.
     */
    private String highlightText;
    /**
     * Defaults to 0 when the extra is missing. No case in the switch matches 0, so no request is
     * sent and the list stays empty.
     */
    private int tabId;
    /**
     * Null until the first reply with books arrives; the adapter that reads it is installed only
     * after it is set.
     */
    private List<JSONObject> bookArray;
    private LayoutInflater inflater;
    private Typeface tf;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        imageLoader = new ImageLoader(this, 100);
        tf = Typeface.createFromAsset(getAssets(), "fonts/AAUX PRO THIN.TTF");
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject) listView.getAdapter().getItem(position);
                showBookOrSeries(item);
            }
        });
        tabId = getIntent().getIntExtra(BrowseActivity.TAB_ID, 0);
        switch (tabId) {
            case BrowseActivity.TAB_AUTHORS:
                highlightText = getIntent().getStringExtra(BrowseActivity.HIGHLIGHT_TEXT);
                progressBar.setVisibility(View.VISIBLE);
                ArrayList<DataGate.Param> plist = new ArrayList<DataGate.Param>();
                plist.add(new DataGate.Param("creator", highlightText));
                new DataGateAsyncTask("webservice_get_comic_of_creator.php", plist, this).execute();
                break;
            case BrowseActivity.TAB_PUBLISHER:
                publisherGenreId = getIntent().getStringExtra(BrowseActivity.PUBLISHER_ID);
                progressBar.setVisibility(View.VISIBLE);
                // plist is declared in the creators case, but its scope is the whole switch, so
                // the later cases assign it again.
                plist = new ArrayList<DataGate.Param>();
                plist.add(new DataGate.Param("sn", publisherGenreId));
                new DataGateAsyncTask("webservice_get_comic_of_same_publisher.php", plist, this).execute();
                break;
            case BrowseActivity.TAB_GENRES:
                publisherGenreId = getIntent().getStringExtra(BrowseActivity.GENRE_ID);
                progressBar.setVisibility(View.VISIBLE);
                plist = new ArrayList<DataGate.Param>();
                plist.add(new DataGate.Param("tid", publisherGenreId));
                new DataGateAsyncTask("webservice_get_comic_of_same_genre.php", plist, this).execute();
                break;
        }
    }

    @Override
    public void onDataLoad(String method, JSONObject data) {
        progressBar.setVisibility(View.GONE);
        // A null reply only hides the spinner and leaves the list as it was.
        if (data != null) {
            JSONArray bArray = null;
            if (method.equals("webservice_get_comic_of_creator.php")) {
                JSONObject post = data.optJSONObject("post");
                // The creator reply nests its books under "post" and then "comic"; a missing
                // "post" yields no list.
                bArray = post == null ? null : post.optJSONArray("comic");
            } else if (method.equals("webservice_get_comic_of_same_publisher.php")) {
                bArray = data.optJSONArray("books");
            } else if (method.equals("webservice_get_comic_of_same_genre.php")) {
                bArray = data.optJSONArray("post");
            }
            if (bArray != null) {
                // The stored age is kept as text; Integer.parseInt throws NumberFormatException
                // when that text is not a number.
                int age = Integer.parseInt(GlobalData.getAge(this));
                bArray = Utils.applyAgeAndAdminFilter(bArray, age, "field_age_rating");
                bookArray = Utils.jsonArrayToList(bArray);
                // ComparatorWithNumbers orders the books before they are shown, and list positions
                // follow that order.
                Collections.sort(bookArray, new ComparatorWithNumbers());
                listView.setAdapter(new BrowseBooksListAdapter());
            }

        }
    }

    class BrowseBooksListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookArray.size();
        }

        @Override
        public Object getItem(int position) {
            return bookArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler reads items by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views are reused as they come; only freshly inflated rows come from
            // history_item.
            if (view == null) {
                view = inflater.inflate(R.layout.history_item, null);
            }
            JSONObject book = bookArray.get(position);
            String name = book.optString("title");
            String imgUrl = book.optString("image");
            imgUrl = Utils.buildCoverUrl(imgUrl);
            String line2 = "";
            if (tabId == BrowseActivity.TAB_AUTHORS) {
                // LinkedHashMap keeps insertion order, so roles are tried in the order writers,
                // artists, cover art, colorist, letterer.
                HashMap<String, JSONArray> authorsMap = new LinkedHashMap<String, JSONArray>();
                authorsMap.put(getString(R.string.details_written_by), book.optJSONArray("field_writers"));
                authorsMap.put(getString(R.string.details_art_by), book.optJSONArray("field_artist_s"));
                JSONArray arr = new JSONArray();
                // Cover art, colorist and letterer are single strings. Wrapping each in a
                // one-element array lets buildCreatorString treat every role the same way.
                arr.put(book.optString("field_cover_art_by"));
                authorsMap.put(getString(R.string.details_cover_art_by), arr);
                arr = new JSONArray();
                arr.put(book.optString("field_colorist"));
                authorsMap.put(getString(R.string.browse_colors_by), arr);
                arr = new JSONArray();
                arr.put(book.optString("field_letterer"));
                authorsMap.put(getString(R.string.browse_letter_by), arr);
                // Show the first role in which the browsed creator appears
                for (String key : authorsMap.keySet()) {
                    line2 = buildCreatorString(authorsMap.get(key));
                    if (line2 != null) {
                        line2 = key + line2;
                        break;
                    }
                }
                // When no role names the creator, the last buildCreatorString call leaves line2
                // null, so it is reset to empty text.
                if (line2 == null)
                    line2 = "";
            }
            ImageView iv = (ImageView) view.findViewById(R.id.history_cover);
            TextView tvName = (TextView) view.findViewById(R.id.history_name);
            TextView line2TextView = (TextView) view.findViewById(R.id.history_date);
            imageLoader.DisplayImage(imgUrl, iv);
            // Titles are parsed as HTML, which is how the bold markup in line2 is rendered too.
            tvName.setText(Html.fromHtml(name));
            line2TextView.setText(Html.fromHtml(line2));
            tvName.setTypeface(tf);
            line2TextView.setTypeface(tf);
            return view;
        }

        /**
         * Returns the first entry equal to highlightText (ignoring case), wrapped in bold tags.
         * With highlightText "abc" and the entries "x" and "ABC", it returns "<b>ABC</b>", which
         * is shown after the role label. It returns null when arr is null or nothing matches.
         */
        private String buildCreatorString(JSONArray arr) {
            String result = null;
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String item = arr.optString(i);
                    if (item.equalsIgnoreCase(highlightText)) {
                        result = "<b>" + item + "</b>";
                        break;
                    }
                }
            }
            return result;
        }

    }

    /**
     * Only the types "comicbook" and "series" open a screen; a tap on a row of any other type does
     * nothing.
     */
    private void showBookOrSeries(JSONObject book) {
        if (book.optString("type").equals("comicbook")) {
            Intent intent = new Intent(this, BookDetailsActivity.class);
            intent.putExtra(BookDetailsActivity.BOOK_ID, book.optString("nid"));
            startActivity(intent);
        } else if (book.optString("type").equals("series")) {
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("SERIES_ID", book.optString("nid"));
            intent.putExtra("SERIES_NAME", book.optString("title"));
            startActivity(intent);
        }
    }

}
