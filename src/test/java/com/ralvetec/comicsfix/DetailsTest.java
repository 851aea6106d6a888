/*
 * Drives BookDetailsActivity under Robolectric and checks what the details screen shows and which
 * screens its taps start. Each test builds the screen through open, reads its views, and captures
 * each started intent with nextStarted. The similar-books row is read by clicking every cell and
 * collecting the BOOK_ID of the intent each click starts. The reading-list test checks the
 * server's flags and ReadingListStorage after each toggle. Tests repoint DataGate with
 * setServerUrl, and later calls in the same test use the new URL.
 */
package com.ralvetec.comicsfix;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.net.DataGate;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Book details: fields, previews, similar books, series, back/home, cache, web links, reading list. */
public class DetailsTest extends AppTestBase {

	static BookDetailsActivity open(Intent i) throws Exception {
		BookDetailsActivity d = Robolectric.buildActivity(BookDetailsActivity.class, i).setup().get();
		// Stops waiting either when the name view appears or when the screen finishes. A screen
		// that hands its link on finishes without showing book fields, so waiting for the view
		// alone would not end.
		waitFor(() -> d.findViewById(R.id.details_name) != null || d.isFinishing());
		return d;
	}

	static BookDetailsActivity open(String nid) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class).putExtra(BookDetailsActivity.BOOK_ID, nid));
	}

	/**
	 * Returns the nids of the similar books in adapter order, separated by spaces. It waits for
	 * the adapter because the row is filled after loading. Reading a nid clicks that cell, so one
	 * call starts one intent per cell.
	 */
	static String similar(BookDetailsActivity d) throws Exception {
		HListView h = d.findViewById(R.id.details_similar_listview);
		waitFor(() -> h.getAdapter() != null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < h.getAdapter().getCount(); i++)
			sb.append(similarNid(d, h, i)).append(' ');
		return sb.toString().trim();
	}

	static String similarNid(BookDetailsActivity d, HListView h, int i) {
		((ViewGroup) h.getAdapter().getView(i, null, h)).getChildAt(0).performClick();
		return nextStarted(d).getStringExtra(BookDetailsActivity.BOOK_ID);
	}

	@Test
	public void detailsShowFieldsPreviewsSimilarSeriesAndCache() throws Exception {
		BookDetailsActivity d = open("101");
		String t = texts(d.getWindow().getDecorView());
		// The header lines must appear in this order: upper-cased name, page count, year, age
		// rating, then writers, artist and cover artist.
		assertTrue(t, t.contains("HARBOR LIGHTS\n5 pages\n2014\nAll ages\nWritten by: Mara Quill, Theo Vance\nArt by: Lin Okafor\nCover art by: Lin Okafor\n"));
		assertTrue(t.contains("A lighthouse keeper's daughter"));
		ViewGroup previews = d.findViewById(R.id.details_preview_container);
		// Three preview pages are shown. Clicking the second one (index 1) must open the full-size
		// viewer at index 1, and URL 1 of that viewer ends in 007.jpg.
		assertEquals(3, previews.getChildCount());
		previews.getChildAt(1).performClick();
		Intent full = nextStarted(d);
		assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(1, full.getIntExtra("START_INDEX", -1));
		assertTrue(full.getStringArrayExtra("URL")[1].endsWith("files/101/preview_pages/007.jpg"));
		assertEquals("102 103 105 201", similar(d));
		d.findViewById(R.id.details_home).performClick();
		Intent home = nextStarted(d);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		d.findViewById(R.id.details_back).performClick();
		assertTrue(d.isFinishing());
		// Viewing the book stored its details under its nid in the book cache. The last step of
		// this test depends on that file.
		assertTrue(new File(GlobalData.getBookCacheDirectory(), "101").exists());

		BookDetailsActivity s = open("202");
		TextView series = s.findViewById(R.id.details_series_link);
		assertEquals("View series: Night Couriers", series.getText().toString());
		series.performClick();
		assertEquals("200", nextStarted(s).getStringExtra("SERIES_ID"));

		// Nothing answers on port 1 of localhost, so the name shown when 101 is reopened can only
		// come from the cache written above.
		DataGate.setServerUrl("http://localhost:1/");
		d = open("101");
		assertEquals("HARBOR LIGHTS", ((TextView) d.findViewById(R.id.details_name)).getText().toString());
	}

	@Test
	public void webLinkOpensDetailsOrGoesBackToAnotherApp() throws Exception {
		// Reads the book's web link from the server's own detail reply, so the test follows
		// whatever path_alias that reply carries.
		String link = new JSONObject(DataGate.execute("webservice_get_comic_detail_by_nid.php", Arrays.asList(new DataGate.Param("nid", "104"))))
				.getJSONArray("array").getJSONObject(0).getString("path_alias");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, BookDetailsActivity.class);
		BookDetailsActivity d = open(view);
		assertEquals("PAPER MOONS", ((TextView) d.findViewById(R.id.details_name)).getText().toString());
		// Replacing the book's slug with "about" gives a link on the same site that names no book.
		// The screen must finish and pass the same link on.
		String about = link.replace("paper-moons", "about");
		d = open(new Intent(Intent.ACTION_VIEW, Uri.parse(about)).setClass(app, BookDetailsActivity.class));
		assertTrue(d.isFinishing());
		Intent back = nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, back.getAction());
		assertEquals(about, back.getDataString());
		// The passed-on intent has no component, so the system chooses the handler. The check
		// below shows it cannot be this app.
		assertNull(back.getComponent());
		// resolved as Android does (through its selector where it has one): not to this app again
		assertTrue(app.getPackageManager().queryIntentActivities(back.getSelector() != null ? back.getSelector() : back, 0).isEmpty());
	}

	/**
	 * Lists the nids in the server's reading list for uid 7, separated by spaces and in reply
	 * order.
	 */
	static String flags() throws Exception {
		String s = DataGate.execute("webservice_flags.php", Arrays.asList(new DataGate.Param("op", "get_flags"), new DataGate.Param("uid", "7")));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < new JSONArray(s).length(); i++)
			sb.append(new JSONArray(s).getJSONObject(i).getString("nid")).append(' ');
		return sb.toString().trim();
	}

	static String stored() {
		StringBuilder sb = new StringBuilder();
		for (ReadingListStorage.RBook b : ReadingListStorage.getInstance().getAllData())
			sb.append(b.id).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void readingListAddAndRemoveKeepsServerInStep() throws Exception {
		signIn("7", "maraquill", "mara@comicsfix.test");
		BookDetailsActivity d = open("102");
		TextView label = d.findViewById(R.id.details_bookmark_text);
		assertEquals("Add to reading list", label.getText().toString());
		// Adding opens a dialog. The test presses its negative button, and the waits below show
		// that the book is still added.
		d.findViewById(R.id.details_bookmark).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The server list and the local list must both become "102 104" before the label is
		// checked.
		waitFor(() -> flags().equals("102 104") && stored().equals("102 104"));
		assertEquals("Remove from reading list", label.getText().toString());
		d.findViewById(R.id.details_bookmark).performClick();
		waitFor(() -> flags().equals("104") && stored().equals("104"));
		assertEquals("Add to reading list", label.getText().toString());
		// an answer that is not the list leaves the list as it is
		AtomicInteger hits = new AtomicInteger();
		// From here every request gets the error reply, and hits counts the requests that arrive.
		DataGate.setServerUrl(replying(ERROR_REPLY, hits));
		ReadingListStorage.getInstance().syncWithServer();
		// another sync still under way may ask too
		waitFor(() -> hits.get() > 0);
		// hits rises when a request arrives, before its reply is handled. The pause gives the sync
		// time to act on that reply before the local list is checked.
		Thread.sleep(300);
		assertEquals("104", stored());
	}
}
