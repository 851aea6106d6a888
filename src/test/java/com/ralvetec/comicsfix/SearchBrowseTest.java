/*
 * Tests of search and browse screens over server data. rows renders each row's two texts as HTML,
 * so highlighting can be compared as <b> tags, and tap clicks a row and returns the Intent it
 * started. The search test types into SearchActivity and checks matches in titles and creators.
 * The browse test walks each BrowseActivity tab through its name list into BrowseBooksActivity and
 * on to a book's details. The error test points DataGate at a server that answers ERROR_REPLY and
 * counts the requests, checking that each screen asks once and then shows no list.
 */
package com.ralvetec.comicsfix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.net.DataGate;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Search over the home data; browse tabs -> BrowseBooksActivity -> details. */
public class SearchBrowseTest extends AppTestBase {

	/** Each row's texts, "name / line2" (bold as <b>), one a line. */
	static String rows(ListView lv) {
		// Row views are built fresh with getView(i, null, lv); a null adapter gives an empty
		// string.
		StringBuilder sb = new StringBuilder();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			View v = ad.getView(i, null, lv);
			TextView name = v.findViewById(R.id.history_name), line2 = v.findViewById(R.id.history_date);
			sb.append(bold(name)).append(" / ").append(bold(line2)).append('\n');
		}
		return sb.toString();
	}

	static String bold(TextView tv) {
		// Html.toHtml wraps text in p tags and adds newlines; the regex strips both, so a bold
		// "Moon" in "Paper Moons" becomes "Paper <b>Moon</b>s".
		return Html.toHtml((Spanned) tv.getText()).replaceAll("</?p[^>]*>|\n", "");
	}

	/** Taps row i; the screen it opened. */
	static Intent tap(android.app.Activity a, ListView lv, int i) {
		// Passes the row view and its position to fire the item click listener; the id is always
		// 0.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
		return nextStarted(a);
	}

	@Test
	public void searchMatchesTitlesAndCreatorsInBold() throws Exception {
		HomeActivity home = HomeServerTest.startHome();
		home.findViewById(R.id.home_search_icon).performClick();
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, nextStarted(home)).setup().get();
		EditText field = s.findViewById(R.id.search_edit_text);
		ListView lv = s.findViewById(R.id.list_listview);
		field.setText("MOON");
		// Matching ignores case: "MOON" bolds "Moon" in the title, and a title match leaves the
		// second line empty.
		assertEquals("Paper <b>Moon</b>s / \n", rows(lv));
		field.setText("calder");
		// A creator match puts the credit line under the title with the matched name in bold.
		assertTrue(rows(lv).startsWith("Salt and Static / Written by: Iris <b>Calder</b>\nPaper Moons / Written by: Iris <b>Calder</b>\n"));
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("103", tap(s, lv, 0).getStringExtra(BookDetailsActivity.BOOK_ID));
		// An empty query clears the list instead of listing everything.
		field.setText("");
		assertEquals(0, lv.getAdapter().getCount());
		// an age setting that can't be read leaves no list, not an unfiltered one
		GlobalData.setAge(app, "x");
		s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) s.findViewById(R.id.search_edit_text)).setText("MOON");
		assertEquals("", rows(s.findViewById(R.id.list_listview)));
	}

	static ListView list(BrowseActivity b) throws Exception {
		ListView lv = (ListView) b.findViewById(R.id.browseListView);
		// Waits until the current tab's adapter has rows; after a tab switch it is called again to
		// get the new list.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		return lv;
	}

	static String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(lv.getAdapter().getItem(i)).append('|');
		return sb.toString();
	}

	/** BrowseBooksActivity from the intent: its rows once loaded. */
	static BrowseBooksActivity books(Intent i) throws Exception {
		BrowseBooksActivity bb = Robolectric.buildActivity(BrowseBooksActivity.class, i).setup().get();
		ListView lv = bb.findViewById(R.id.list_listview);
		waitFor(() -> lv.getAdapter() != null);
		return bb;
	}

	@Test
	public void browseTabsListNamesAndTheirBooks() throws Exception {
		BrowseActivity b = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		ActionBar bar = b.getSupportActionBar();
		ListView lv = list(b);
		assertEquals("A|Adventure|H|Humor|M|Mystery|S|Science Fiction|", names(lv));
		// the letter header on dark grey takes the theme's text colour: a light one
		assertTrue(Color.green(((TextView) lv.getAdapter().getView(0, null, lv)).getCurrentTextColor()) > 0x80);
		// Position 5 is "Mystery" (A, Adventure, H, Humor, M, Mystery), whose books open in
		// BrowseBooksActivity.
		BrowseBooksActivity bb = books(tap(b, lv, 5));
		ListView bl = bb.findViewById(R.id.list_listview);
		assertEquals("Harbor Lights / \nRed Ledger / \nSalt and Static / \nThe Tide Clock / \n", rows(bl));
		assertEquals("105", tap(bb, bl, 1).getStringExtra(BookDetailsActivity.BOOK_ID));

		bar.selectTab(bar.getTabAt(1));
		lv = list(b);
		assertEquals("B|Blue Kite|H|Harbor Press|L|Lantern Comics|", names(lv));
		// Position 3 is "Harbor Press", after B, Blue Kite and H.
		assertEquals("Harbor Lights / \nThe Tide Clock / \n", rows(books(tap(b, lv, 3)).findViewById(R.id.list_listview)));

		bar.selectTab(bar.getTabAt(2));
		lv = list(b);
		assertTrue(names(lv).startsWith("B|Brandt, Pia|C|Calder, Iris|H|Harper, Nell|L|Lind, Otto|M|Moreno, Rafe|O|Okafor, Lin|"));
		// Position 11 is "Okafor, Lin"; the regex drops every row before the matching title,
		// leaving that row with the artist in bold.
		assertEquals("Paper Moons / Art by: <b>Lin Okafor</b>\n", rows(books(tap(b, lv, 11)).findViewById(R.id.list_listview)).replaceAll("(?s)^.*\n(?=Paper)", ""));
	}

	@Test
	public void errorRepliesAreAskedOnceAndShowNoList() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		DataGate.setServerUrl(replying(ERROR_REPLY, hits));
		BrowseActivity b = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		waitFor(() -> hits.get() > 0);
		settle();
		// Exactly one request: an error reply is not retried, and the progress bar is still
		// hidden.
		assertEquals(1, hits.get());
		assertEquals(View.GONE, b.findViewById(R.id.browse_progress_bar).getVisibility());
		// Opening a creator's books directly with TAB_AUTHORS and HIGHLIGHT_TEXT makes the second
		// request, and its error reply leaves the list with no adapter.
		Intent creator = new Intent(app, BrowseBooksActivity.class).putExtra(BrowseActivity.TAB_ID, BrowseActivity.TAB_AUTHORS)
				.putExtra(BrowseActivity.HIGHLIGHT_TEXT, "Iris Calder");
		BrowseBooksActivity bb = Robolectric.buildActivity(BrowseBooksActivity.class, creator).setup().get();
		waitFor(() -> hits.get() == 2);
		settle();
		assertNull(((ListView) bb.findViewById(R.id.list_listview)).getAdapter());
	}
}
