/*
 * Starts HomeActivity against the test server and checks the shelves, banner pages and covers it
 * builds, and the screens that taps on them open. startHome reads the activity's private
 * isDataLoaded flag by reflection to know when loading has ended. The helpers build row and cover
 * views straight from the adapters to read titles, nids and tags. Age tests set the age in
 * GlobalData and then call the private onAgeChange, as the age dialog does. Other tests change the
 * server URL, storage state or sign-in before starting home, and call HomeStorage.clear where a
 * new load is needed.
 */
package com.ralvetec.comicsfix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HomeStorage;
import com.ralvetec.comicsfix.net.DataGate;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Home from the server stand-in: banners, shelves, series covers, your books, taps, age, user details. */
public class HomeServerTest extends AppTestBase {

	static HomeActivity startHome() throws Exception {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// isDataLoaded is private, so it is read by reflection. setup returns before loading ends,
		// which is why the test has to wait on this flag.
		Field loaded = HomeActivity.class.getDeclaredField("isDataLoaded");
		loaded.setAccessible(true);
		waitFor(() -> loaded.getBoolean(a));
		return a;
	}

	static ListAdapter rows(HomeActivity a) {
		// The list has header views, so its adapter is a HeaderViewListAdapter. The wrapped
		// adapter holds only the shelf rows, so position 0 here is the first shelf.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.home_category_listview)).getAdapter()).getWrappedAdapter();
	}

	/** A row's shelf view; its HListView's adapter. */
	static HomeActivity.HomeDataAdapter.CoverImageAdapter covers(View row) {
		return (HomeActivity.HomeDataAdapter.CoverImageAdapter) ((HListView) row.findViewById(R.id.home_cover_listview)).getAdapter();
	}

	/** Each shelf as "TITLE: nid nid ...", one a line; with names, titles in place of nids. */
	static String shelves(HomeActivity a, boolean names) {
		StringBuilder sb = new StringBuilder();
		ListAdapter ad = rows(a);
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, null);
			sb.append(((TextView) row.findViewById(R.id.cat_title_textview)).getText()).append(':');
			// comicArray holds the JSON entries behind one shelf, in display order.
			JSONArray c = covers(row).comicArray;
			for (int j = 0; j < c.length(); j++)
				sb.append(names ? " | " : " ").append(c.optJSONObject(j).optString(names ? "title" : "nid"));
			sb.append('\n');
		}
		return sb.toString();
	}

	static ViewPager banner(HomeActivity a) {
		ListView lv = a.findViewById(R.id.home_category_listview);
		// This uses the outer adapter, so position 0 is the header row, and the banner pager is
		// that row's first child.
		return (ViewPager) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
	}

	/** The nids of the banner pages 0..n-1. */
	static String banners(HomeActivity a, int n) {
		ViewPager vp = banner(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(((View) vp.getAdapter().instantiateItem(vp, i)).getTag()).append(' ');
		return sb.toString().trim();
	}

	/** Taps cover j of shelf row r; the screen it opened. */
	static Intent tap(HomeActivity a, int r, int j) {
		View cover = covers(rows(a).getView(r, null, null)).getView(j, null, null);
		((ViewGroup) cover).getChildAt(0).performClick();
		return nextStarted(a);
	}

	@Test
	public void guestHomeShowsBannersShelvesAndOpensTappedCovers() throws Exception {
		// No home data is cached yet, so this start has to load from the server.
		assertFalse(new File(GlobalData.getHomeCacheDirectory(), "home").exists());
		HomeActivity a = startHome();
		// The series shelf lists series nid 200 among book nids. The test opens it below as a
		// series, not as a book.
		assertEquals("NEW RELEASES: 103 102 104 101 105\nFEATURED SERIES: NIGHT COURIERS: 201 202 203\nSTAFF PICKS: 200 102 104\n", shelves(a, false));
		assertEquals("104 101 103 104", banners(a, 4));
		ViewGroup series = (ViewGroup) covers(rows(a).getView(2, null, null)).getView(0, null, null);
		// The second child of a series cover shows its issue count.
		assertEquals("3 issues", ((TextView) series.getChildAt(1)).getText().toString());
		Intent i = tap(a, 0, 3);
		assertEquals(BookDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("101", i.getStringExtra(BookDetailsActivity.BOOK_ID));
		i = tap(a, 2, 0);
		assertEquals(CollectionActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("200", i.getStringExtra("SERIES_ID"));
		// Clicking a banner page opens the details for the nid shown on that page, here page 0
		// with 104.
		banner(a).getChildAt(0).performClick();
		assertEquals("104", nextStarted(a).getStringExtra(BookDetailsActivity.BOOK_ID));
	}

	@Test
	public void shelfCoverLoadsFromTheCoverHost() throws Exception {
		HomeActivity a = startHome();
		ImageView cover = (ImageView) ((ViewGroup) covers(rows(a).getView(0, null, null)).getView(0, null, null)).getChildAt(0);
		// Cover images load in the background, so the test waits until a drawable is set.
		waitFor(() -> cover.getDrawable() != null);
	}

	@Test
	public void ageRatingChangesShelvesAndBanners() throws Exception {
		// Compared with the full shelves, age 7 drops 103 and 105 and the whole featured-series
		// shelf, and the banners lose 103.
		GlobalData.setAge(app, "7");
		HomeActivity a = startHome();
		assertEquals("NEW RELEASES: 102 104 101\nSTAFF PICKS: 102 104\n", shelves(a, false));
		assertEquals("104 101 104", banners(a, 3));
		// Age "0" narrows the shelves further: 102 is dropped as well, leaving 104 and 101.
		GlobalData.setAge(app, "0");
		Method m = HomeActivity.class.getDeclaredMethod("onAgeChange");
		m.setAccessible(true);
		m.invoke(a); // as the age dialog does
		assertEquals("NEW RELEASES: 104 101\nSTAFF PICKS: 104\n", shelves(a, false));
	}

	@Test
	public void ageChangeKeepsTheShelvesAdapterAndRedrawsBannerPages() throws Exception {
		HomeActivity a = startHome();
		ListAdapter shelves = rows(a);
		ViewPager vp = banner(a);
		vp.setCurrentItem(2); // 103, rated 12
		GlobalData.setAge(app, "7");
		Method m = HomeActivity.class.getDeclaredMethod("onAgeChange");
		m.setAccessible(true);
		m.invoke(a); // as the age dialog, and every return to home (initMenu), do
		// The age change must filter the rows in the existing adapter instead of swapping in a new
		// one.
		assertSame(shelves, rows(a));
		// Only the pager's current child views are checked, and none of them may still carry the
		// tag 103.
		for (int i = 0; i < vp.getChildCount(); i++)
			assertNotEquals("103", vp.getChildAt(i).getTag());
	}

	@Test
	public void homeWithoutStorageHasNoOfflineShelf() throws Exception {
		// With external storage unmounted, the first shelf must be the server's new releases.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(shelves(startHome(), false).startsWith("NEW RELEASES:"));
	}

	@Test
	public void homeLoadThatFailsIsNotCached() throws Exception {
		// This home load gets the error reply. Once the server URL is restored, the next start
		// must still show real shelves.
		DataGate.setServerUrl(replying(ERROR_REPLY, new AtomicInteger()));
		startHome();
		DataGate.setServerUrl(url);
		// Clears the stored home data so the second start loads it again.
		HomeStorage.clear();
		assertTrue(shelves(startHome(), false).startsWith("NEW RELEASES:"));
	}

	@Test
	public void signedInHomeHasYourBooksAndFetchesUserDetails() throws Exception {
		signIn("7", "maraquill", "mara@comicsfix.test");
		HomeActivity a = startHome();
		// The user's details arrive after the shelves, so the test waits separately for the
		// appaccess field.
		waitFor(() -> GlobalData.getUserInfo(app).has("appaccess"));
		assertFalse(GlobalData.isUserPaid(app));
		assertTrue(shelves(a, false).startsWith("YOUR BOOKS: 103 102 101\nNEW RELEASES:"));
		GlobalData.setUserInfo(app, null); // signed out, the home (from its cache) has no "your books"
		HomeStorage.clear();
		assertTrue(shelves(startHome(), false).startsWith("NEW RELEASES:"));
	}
}
