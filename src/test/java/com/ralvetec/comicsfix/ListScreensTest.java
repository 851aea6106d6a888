/*
 * Opens the list screens (history, reading list, offline library and a series), with data put
 * straight into their storages or onto disk. Each test then checks the rows, the empty text and
 * the intent a row tap starts. Rows are read as the texts of a freshly built row view. The last
 * test follows a preview tap from the details screen into FullImageActivity, and also starts that
 * viewer with no URLs.
 */
package com.ralvetec.comicsfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HistoryStorage;
import com.ralvetec.comicsfix.data.ReadingListStorage;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** History, reading list, offline library, a series and the full-size preview pages. */
public class ListScreensTest extends AppTestBase {

	private <T extends Activity> T open(Class<T> c, String... extras) {
		Intent intent = new Intent(app, c);
		// Extras come as alternating keys and values. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list_listview);
	}

	/** Row i's texts as its history_item view shows them, one per line. */
	private static String row(Activity a, int i) {
		ListView lv = list(a);
		return texts(lv.getAdapter().getView(i, null, lv)).trim();
	}

	private static boolean emptyShown(Activity a) {
		return a.findViewById(R.id.list_empty_text).getVisibility() == View.VISIBLE;
	}

	private static Intent tap(Activity a, int i) {
		// Passes no view and id 0. Only the position is used to pick the row that is opened.
		list(a).performItemClick(null, i, 0);
		return nextStarted(a);
	}

	@Test
	public void historyNewestFirstWithDate() throws Exception {
		assertTrue(emptyShown(open(HistoryActivity.class)));
		// Time 0 is the start of 1970 in UTC. The next entry, 86400000 × 365 = 31,536,000,000 ms,
		// is 365 days later, at the start of 1971, so it must be listed first.
		HistoryStorage.getInstance().addBook(new HistoryStorage.HBook("201", "Night Couriers #1", "cover-201.jpg", 0));
		HistoryStorage.getInstance().addBook(new HistoryStorage.HBook("101", "Harbor Lights", "cover-101.jpg", 86400000L * 365));
		HistoryActivity a = open(HistoryActivity.class);
		assertFalse(emptyShown(a));
		assertEquals(2, list(a).getCount());
		assertTrue(row(a, 0), row(a, 0).matches("Harbor Lights\n.*1971.*"));
		assertTrue(row(a, 1), row(a, 1).matches("Night Couriers #1\n.*1970.*"));
		assertEquals("201", tap(a, 1).getStringExtra(BookDetailsActivity.BOOK_ID));
	}

	@Test
	public void readingListOpensAndLongPressRemoves() throws Exception {
		assertTrue(emptyShown(open(ReadingListActivity.class)));
		ReadingListStorage.getInstance().addBook(new ReadingListStorage.RBook("101", "Harbor Lights", ""));
		ReadingListStorage.getInstance().addBook(new ReadingListStorage.RBook("102", "The Tide Clock", ""));
		ReadingListActivity a = open(ReadingListActivity.class);
		// The book added last is listed first.
		assertEquals("The Tide Clock", row(a, 0));
		assertEquals("Harbor Lights", row(a, 1));
		assertEquals("101", tap(a, 1).getStringExtra(BookDetailsActivity.BOOK_ID));
		ListView lv = list(a);
		// The long press on position 0 removes The Tide Clock (102), which leaves only 101.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertEquals(1, lv.getCount());
		assertEquals("101", ReadingListStorage.getInstance().getAllData().get(0).id);
		// Removing the last entry empties the storage and makes the empty text appear.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertTrue(ReadingListStorage.getInstance().getAllData().isEmpty());
		assertTrue(emptyShown(a));
	}

	/** A downloaded book as the app leaves it: its folder with the marker, its details cached. */
	private static void download(String nid, String title, int bytes) throws Exception {
		File dir = new File(GlobalData.getBookDirectory(), nid);
		dir.mkdirs();
		new File(dir, "loadfinish").createNewFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "001.jpg"))) {
			// The page is that many zero bytes, so the size the library reports is predictable.
			out.write(new byte[bytes]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(GlobalData.getBookCacheDirectory(), nid))) {
			// These cached details supply the title and cover that the library row shows.
			out.write(new JSONObject().put("nid", nid).put("title", title).put("image", "cover-" + nid + ".jpg")
					.put("field_age_rating", "0").put("field_admin_notes", "Approved").toString().getBytes());
		}
	}

	@Test
	public void offlineLibraryShowsSizesAndOpensReader() throws Exception {
		assertTrue(emptyShown(open(OfflineLibraryActivity.class)));
		download("101", "Harbor Lights", 3000);
		download("104", "Paper Moons", 250000);
		OfflineLibraryActivity a = open(OfflineLibraryActivity.class);
		assertEquals(2, list(a).getCount());
		String all = row(a, 0) + "\n" + row(a, 1);
		// The expected sizes go through the same Formatter call, so the check does not depend on
		// locale or units.
		assertTrue(all, all.contains("Harbor Lights\n" + Formatter.formatFileSize(app, 3000)));
		assertTrue(all, all.contains("Paper Moons\n" + Formatter.formatFileSize(app, 250000)));
		Intent reader = tap(a, 0);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		// The rows' order is not asserted, so the test only checks that row 0 is the book the
		// reader opened.
		assertTrue(all, all.startsWith(reader.getStringExtra("BOOK_NAME") + "\n"));
	}

	@Test
	public void seriesInIssueOrderUnderItsName() throws Exception {
		final CollectionActivity a = open(CollectionActivity.class, "SERIES_ID", "200", "SERIES_NAME", "Night Couriers");
		// The issues load in the background, so the test waits for all three.
		waitFor(() -> list(a).getCount() == 3);
		assertTrue(texts(a.findViewById(R.id.list_header)).contains("Night Couriers"));
		assertEquals("Night Couriers #1", row(a, 0));
		assertEquals("Night Couriers #3", row(a, 2));
		assertFalse(emptyShown(a));
		assertEquals("202", tap(a, 1).getStringExtra(BookDetailsActivity.BOOK_ID));

		// An unknown series id with an empty name yields no rows, the empty text and an empty
		// header.
		final CollectionActivity none = open(CollectionActivity.class, "SERIES_ID", "999", "SERIES_NAME", "");
		waitFor(() -> emptyShown(none));
		assertEquals(0, list(none).getCount());
		assertEquals("", texts(none.findViewById(R.id.list_header)));
	}

	@Test
	public void previewPagesOpenFullSizeAtTheTappedOne() throws Exception {
		final BookDetailsActivity details = open(BookDetailsActivity.class, BookDetailsActivity.BOOK_ID, "201");
		waitFor(() -> details.findViewById(R.id.details_preview_container) != null);
		ViewGroup previews = (ViewGroup) details.findViewById(R.id.details_preview_container);
		previews.getChildAt(1).performClick();
		Intent intent = nextStarted(details);
		// Starts the viewer from the intent the preview click produced, so START_INDEX and URL are
		// the ones the details screen passed.
		final FullImageActivity a = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.full_image_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Waits until the pager holds all three pages and each of them has its image set.
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (((ImageView) pager.getChildAt(i)).getDrawable() == null)
					return false;
			return pager.getChildCount() == 3;
		});
		assertEquals(View.GONE, a.findViewById(R.id.full_image_empty).getVisibility());

		// An empty URL array gives a pager with no pages and shows the empty text.
		FullImageActivity none = Robolectric.buildActivity(FullImageActivity.class,
				new Intent(app, FullImageActivity.class).putExtra("URL", new String[0])).setup().get();
		assertEquals(0, ((ViewPager) none.findViewById(R.id.full_image_pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.full_image_empty).getVisibility());
	}
}
