/*
 * Shows three tabs (creators, publishers, genres), each with an alphabetical list that is fetched
 * once from a web service and then kept in a field for the life of the activity. Selecting a tab
 * calls refreshTab, which either starts the request and shows the spinner, or builds the sorted
 * list from the cached data. onDataLoad stores the reply in the field for its service and calls
 * refreshTab again to draw it. LetterAdapter adds one-letter header rows and fast-scroll sections.
 * Tapping a name opens BrowseBooksActivity with the tab tag and the chosen creator name, publisher
 * id or genre id.
 */
package com.ralvetec.comicsfix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BrowseActivity extends ActionBarActivity implements DataGateAsyncTask.DataGateCallback {
    /**
     * Intent extra keys that BrowseBooksActivity reads back through these same fields.
     */
    public static String DATA = "DATA";
    public static String HIGHLIGHT_TEXT = "HIGHLIGHT_TEXT";
    public static String PUBLISHER_ID = "PUBLISHER_ID";
    public static String GENRE_ID = "GENRE_ID";
    public static String TAB_ID = "TAB_ID";
    /**
     * Stored as each tab's tag; refreshTab and onItemSelect read the selected tab's tag to choose
     * the data and the extras.
     */
    public static final int TAB_AUTHORS = 1;
    public static final int TAB_PUBLISHER = 2;
    public static final int TAB_GENRES = 3;
    /**
     * A null list means the service has not answered yet; refreshTab then sends a request instead
     * of drawing.
     */
    private JSONArray authors = null;
    /**
     * Maps each displayed name ("Last, First") back to the raw creator name. It is built lazily,
     * once, from authors.
     */
    private HashMap<String, String> authorsViewMap = null;
    private JSONArray publishers = null;
    private JSONArray genres = null;
    private ProgressBar progressBar;
    private ListView listview;
    private LayoutInflater inflater;
    private Typeface tf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        // The same typeface is used for the tab labels and for every list row.
        tf = Typeface.createFromAsset(getAssets(), "fonts/AAUX PRO THIN.TTF");
        progressBar = (ProgressBar) findViewById(R.id.browse_progress_bar);
        listview = (ListView) findViewById(R.id.browseListView);
        inflater = LayoutInflater.from(this);
        ActionBar actionBar = getSupportActionBar();
        Tab tab = actionBar.newTab();
        TextView tabTextView = (TextView) inflater.inflate(R.layout.browse_tab, null);
        tabTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tabTextView.setText(R.string.browse_creators);
        tabTextView.setTypeface(tf);
        tab.setCustomView(tabTextView);
        tab.setTag(TAB_AUTHORS);
        tab.setTabListener(new BrowseTabListener());
        Tab tab2 = actionBar.newTab();
        TextView tabTextView2 = (TextView) inflater.inflate(R.layout.browse_tab, null);
        tabTextView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tabTextView2.setText(R.string.browse_publishers);
        tabTextView2.setTypeface(tf);
        tab2.setCustomView(tabTextView2);
        tab2.setTag(TAB_PUBLISHER);
        tab2.setTabListener(new BrowseTabListener());
        Tab tab3 = actionBar.newTab();
        TextView tabTextView3 = (TextView) inflater.inflate(R.layout.browse_tab, null);
        tabTextView3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tabTextView3.setText(R.string.browse_genres);
        tabTextView3.setTypeface(tf);
        tab3.setCustomView(tabTextView3);
        tab3.setTag(TAB_GENRES);
        tab3.setTabListener(new BrowseTabListener());
        // The tabs are added in the reverse order of their creation, so the bar reads genres,
        // publishers, creators.
        actionBar.addTab(tab3);
        actionBar.addTab(tab2);
        actionBar.addTab(tab);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.show();
        // Positions refer to LetterAdapter rows, header rows included; onItemSelect skips the
        // headers.
        listview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelect(position);
            }
        });
    }

    /**
     * Any tag other than the creators or publishers tag falls through to the genres branch. While
     * a fetch is pending, names stays empty, so the list is replaced by an empty adapter until
     * onDataLoad calls back.
     */
    private void refreshTab() {
        JSONArray listToSort = null;
        String command = "";
        int tag = (Integer) getSupportActionBar().getSelectedTab().getTag();
        if (tag == TAB_AUTHORS) {
            listToSort = authors;
            command = "webservice_get_list_of_creators.php";
        } else if (tag == TAB_PUBLISHER) {
            listToSort = publishers;
            command = "webservice_get_list_of_publishers.php";
        } else {
            listToSort = genres;
            command = "webservice_genrlist.php";
        }
        ArrayList<String> names = new ArrayList<String>();
        if (listToSort == null) {
            // The list services are called with no parameters.
            ArrayList<DataGate.Param> plist = new ArrayList<DataGate.Param>();
            new DataGateAsyncTask(command, plist, this).execute();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (tag == TAB_AUTHORS) {
                if (authorsViewMap == null) {
                    authorsViewMap = new HashMap<String, String>();
                    for (int i = 0; i < listToSort.length(); i++) {
                        String author = listToSort.optString(i).trim();
                        if (author.length() == 0)
                            continue;
                        // The last word becomes the surname: "Alpha Beta Gamma" is shown as
                        // "Gamma, Alpha Beta". A single word, or a last word that does not start
                        // with a letter, is shown unchanged.
                        int spaceIndex = author.lastIndexOf(" ");
                        String displayName = author;
                        // The string has been trimmed, so a space can only sit inside it; a
                        // one-word name gives -1 and keeps its form.
                        if (spaceIndex > 0) {
                            String fname = author.substring(0, spaceIndex);
                            String lname = author.substring(spaceIndex + 1);
                            if (lname.length() > 0 && Character.isLetter(lname.charAt(0)))
                                displayName = lname + ", " + fname;
                        }
                        // Equal display names collapse into one key, and the later raw name wins.
                        // The same person listed under several roles therefore appears once.
                        authorsViewMap.put(displayName, author);
                    }
                }
                // HashMap keys come in no set order, so the sort below is what orders them.
                names = new ArrayList<String>(authorsViewMap.keySet());
            } else {
                // Publisher and genre entries are objects; only their "name" is listed here.
                for (int i = 0; i < listToSort.length(); i++)
                    names.add(listToSort.optJSONObject(i).optString("name"));
            }
        }
        // LetterAdapter groups neighbouring rows by their upper-cased first letter, so this
        // case-insensitive order keeps, for example, "apple" and "Avocado" under one "A" header.
        Collections.sort(names, new ComparatorIgnoreCase());
        listview.setAdapter(new LetterAdapter(this, names));
        listview.setFastScrollEnabled(true);
        // setFastScrollAlwaysVisible exists only from Honeycomb onward, hence the version check.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            listview.setFastScrollAlwaysVisible(true);
        ((LetterAdapter) listview.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onDataLoad(String method, JSONObject data) {
        // On a null response, or one without its list (an error reply), nothing is cached or
        // redrawn, but the spinner is hidden either way; a tab still loading shows it again.
        progressBar.setVisibility(View.GONE);
        // The check accepts a reply that holds any of the three lists; the method name then
        // decides which field is filled.
        if (data != null && (data.optJSONObject("creators") != null || data.optJSONArray("publishers") != null
                || data.optJSONArray("array") != null)) {
            if (method.equals("webservice_get_list_of_creators.php")) {
                // All five creator roles are joined into one array through Utils.appendJSONArray,
                // which becomes the creators tab's list.
                authors = data.optJSONObject("creators").optJSONArray("field_writers");
                authors = Utils.appendJSONArray(authors, data.optJSONObject("creators").optJSONArray("field_artist_s"));
                authors = Utils.appendJSONArray(authors, data.optJSONObject("creators").optJSONArray("field_cover_art_by"));
                authors = Utils.appendJSONArray(authors, data.optJSONObject("creators").optJSONArray("field_letterer"));
                authors = Utils.appendJSONArray(authors, data.optJSONObject("creators").optJSONArray("field_colorist"));
            } else if (method.equals("webservice_get_list_of_publishers.php"))
                publishers = data.optJSONArray("publishers");
            else if (method.equals("webservice_genrlist.php"))
                genres = data.optJSONArray("array");
            // Redraws whichever tab is selected now, which may differ from the one that made the
            // request.
            refreshTab();
        }
    }

    /**
     * Only a fresh selection refreshes; reselecting the current tab does nothing and never
     * refetches.
     */
    class BrowseTabListener implements TabListener {
        public BrowseTabListener() {
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            refreshTab();
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }

    }

    /**
     * Turns a sorted name list into rows with one-letter headers. It also keeps the first row
     * index of each letter (azIndexer) and the sorted letters (sections) for the fast-scroll
     * thumb.
     */
    class LetterAdapter extends BaseAdapter implements SectionIndexer {
        @SuppressWarnings("unused")
        private Context context;
        private HashMap<String, Integer> azIndexer;
        private String[] sections;
        private List<String> myElements = null;

        public LetterAdapter(Context context, List<String> objects) {
            this.context = context;
            myElements = new ArrayList<String>();
            azIndexer = new HashMap<String, Integer>();
            sections = new String[0];
            // With no names there are no rows and no sections, and getPositionForSection returns
            // 0.
            if (objects.size() == 0)
                return;
            // A single upper-case letter is inserted before each group as a section header
            myElements.add(objects.get(0).substring(0, 1).toUpperCase());
            myElements.add(objects.get(0));
            for (int i = 1; i < objects.size(); i++) {
                // For the names "apple", "Avocado", "banana" the rows become "A", "apple",
                // "Avocado", "B", "banana": a header is added only where the first letter changes.
                String lCurrent = objects.get(i).substring(0, 1).toUpperCase();
                String lPrev = objects.get(i - 1).substring(0, 1).toUpperCase();
                if (!lCurrent.equals(lPrev))
                    myElements.add(lCurrent);
                myElements.add(objects.get(i));
            }
            // Each header comes before the names of its group, so the first index found for a
            // letter is its header row. In the example above, A maps to 0 and B to 3.
            for (int i = 0; i < myElements.size(); i++) {
                String key = myElements.get(i).substring(0, 1).toUpperCase();
                if (!azIndexer.containsKey(key))
                    azIndexer.put(key, i);
            }
            ArrayList<String> keyList = new ArrayList<String>(azIndexer.keySet());
            Collections.sort(keyList);
            sections = new String[keyList.size()];
            keyList.toArray(sections);
        }

        /**
         * Maps a fast-scroll section, an index into the sorted letters, to the row of that
         * letter's header.
         */
        public int getPositionForSection(int section) {
            if (sections.length == 0)
                return 0;
            String letter = sections[section];
            return azIndexer.get(letter);
        }

        /**
         * Every position reports section 0.
         */
        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return sections;
        }

        public int getCount() {
            return myElements.size();
        }

        public Object getItem(int pos) {
            return myElements.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * The row type is chosen by length: any one-character string is drawn as a dark, bold
         * header row. A name only one character long would therefore be drawn and skipped as a
         * header too.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String text = myElements.get(position);
            View view = null;
            if (text.length() > 1) {
                // A new view is inflated for every row; convertView is not reused.
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            } else {
                view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
                view.setBackgroundColor(Color.DKGRAY);
            }

            TextView txtListChild = (TextView) view.findViewById(android.R.id.text1);
            txtListChild.setText(text);
            if (text.length() == 1)
                txtListChild.setTypeface(tf, Typeface.BOLD);
            else
                txtListChild.setTypeface(tf);
            return view;
        }

    }

    /**
     * Compares lower-cased copies, so "Zeta" and "zeta" compare as equal.
     */
    class ComparatorIgnoreCase implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    }

    /**
     * Reads the tapped row's text from the adapter and builds the extras for BrowseBooksActivity
     * from the selected tab. Creators are passed by raw name; publishers and genres by an id
     * looked up by name.
     */
    private void onItemSelect(int position) {
        String itemText = listview.getAdapter().getItem(position).toString();
        // a one-letter header row opens nothing
        if (itemText.length() == 1)
            return;
        int tag = (Integer) getSupportActionBar().getSelectedTab().getTag();
        Intent bi = new Intent(this, BrowseBooksActivity.class);
        bi.putExtra(TAB_ID, tag);
        switch (tag) {
            case TAB_AUTHORS:
                // Converts the display key back to the raw name via authorsViewMap.
                itemText = authorsViewMap.get(itemText);
                bi.putExtra(HIGHLIGHT_TEXT, itemText);
                break;

            case TAB_PUBLISHER:
                // Publishers are matched by exact displayed name and passed on by their "sn"
                // field.
                String pid = null;
                for (int i = 0; i < publishers.length(); i++) {
                    // The first publisher whose name matches wins. pid stays null when nothing
                    // matches.
                    if (itemText.equals(publishers.optJSONObject(i).optString("name"))) {
                        pid = publishers.optJSONObject(i).optString("sn");
                        break;
                    }
                }
                bi.putExtra(PUBLISHER_ID, pid);
                break;

            case TAB_GENRES:
                // Genres are matched the same way, and their id is the "tid" field; gid stays null
                // when no name matches.
                String gid = null;
                for (int i = 0; i < genres.length(); i++) {
                    if (itemText.equals(genres.optJSONObject(i).optString("name"))) {
                        gid = genres.optJSONObject(i).optString("tid");
                        break;
                    }
                }
                bi.putExtra(GENRE_ID, gid);
                break;
        }
        startActivity(bi);
    }

    /**
     * Sends a screen-view hit named after this class each time the activity resumes, but only when
     * the application provides a tracker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tracker t = ((ComixFixApplication) getApplication()).getTracker();
        if (t != null) {
            t.setScreenName(getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

}
