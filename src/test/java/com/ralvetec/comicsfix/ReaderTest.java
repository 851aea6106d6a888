/*
 * Robolectric tests of book download, reading and the after-reading page. details opens
 * BookDetailsActivity filled from the server, readNow taps its cover to start the download and
 * waits for the progress bar to hide, and reader opens ReaderActivity with BOOK_ID and an optional
 * PAGE_ID. Book files are stored under GlobalData.getBookDirectory()/id. A successful load leaves
 * a loadfinish file and a failed one does not, matching what isBookExists reports. History and
 * bookmarks are checked after the reader is destroyed and app.initStorage reloads the stores. call
 * talks to the server directly through DataGate to seed or read votes and reviews.
 */
package com.ralvetec.comicsfix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.BookmarkStorage;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HistoryStorage;
import com.ralvetec.comicsfix.net.BookLoadAsyncTask;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.PageCounterService;
import com.ralvetec.comicsfix.utils.AsyncTask.Status;
import com.ralvetec.comicsfix.view.AfterReadingView;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The book download (BookLoadAsyncTask) from details and the reader (ReaderActivity). */
public class ReaderTest extends AppTestBase {

	/**
	 * The directory that holds one book's files; tests check files inside it, and that removing
	 * the book deletes the whole directory.
	 */
	private static File dir(String id) {
		return new File(GlobalData.getBookDirectory(), id);
	}

	/** A details screen filled from the server (it saves the book's details for the reader). */
	private BookDetailsActivity details(String id) throws Exception {
		// Opening details stores the book's details for the reader, so tests call this before
		// opening ReaderActivity; it returns only once details_cover can be found.
		Intent i = new Intent(app, BookDetailsActivity.class).putExtra(BookDetailsActivity.BOOK_ID, id);
		final BookDetailsActivity a = Robolectric.buildActivity(BookDetailsActivity.class, i).setup().get();
		waitFor(() -> a.findViewById(R.id.details_cover) != null);
		return a;
	}

	/** Taps the cover (read now: the reader opens and the download starts) and waits for the load's end. */
	private static Intent readNow(BookDetailsActivity a) throws Exception {
		// The bar must be VISIBLE right after the tap, which shows the download started; the
		// helper returns when the bar is GONE, with the reader Intent the tap started.
		a.findViewById(R.id.details_cover).performClick();
		final ProgressBar bar = a.findViewById(R.id.details_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitFor(() -> bar.getVisibility() == View.GONE);
		return nextStarted(a);
	}

	/**
	 * PAGE_ID is added only when given; without it the reader picks its own start page, which the
	 * resume test shows is the last page read.
	 */
	private ActivityController<ReaderActivity> reader(String id, String page) {
		Intent i = new Intent(app, ReaderActivity.class).putExtra("BOOK_ID", id);
		if (page != null)
			i.putExtra("PAGE_ID", page);
		return Robolectric.buildActivity(ReaderActivity.class, i).setup();
	}

	private static ViewPager pager(ReaderActivity r) {
		return r.findViewById(R.id.reader_pager);
	}

	/** Page n (one-based) as its description names it, once the pager has made it. */
	private static ImageView page(ReaderActivity r, int n) {
		// Pages are found by a content description such as "3 / 6" for n = 3; the result is null
		// until the pager has created that page, because ViewPager keeps only pages near the
		// current one.
		ArrayList<View> out = new ArrayList<>();
		pager(r).findViewsWithText(out, n + " / ", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return out.isEmpty() ? null : (ImageView) out.get(0);
	}

	private static void turnTo(ReaderActivity r, int item) {
		// Idling after setCurrentItem lets everything that reacts to the page change run before
		// the caller asserts.
		pager(r).setCurrentItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int bookmarkIcon(ReaderActivity r) {
		// Compares the resource id the drawable was created from, so checks can use R.drawable ids
		// instead of images.
		return shadowOf(((ImageView) r.findViewById(R.id.reader_bookmark)).getDrawable()).getCreatedFromResId();
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs delayed posts that fall due, such
		// as the panel timers in the navigation test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The panel, in page 1's pixels (101 wide), fills the view's width or height, centred. */
	private static void assertZoomedTo(ImageView iv, RectF panel) {
		assertEquals(ImageView.ScaleType.MATRIX, iv.getScaleType());
		// s converts page-1 pixels (101 wide) to drawable pixels: a 202-pixel-wide drawable gives
		// s = 2, so the panel (0,0,100,70) becomes (0,0,200,140) before the image matrix maps it
		// into view coordinates.
		float s = iv.getDrawable().getIntrinsicWidth() / 101f;
		RectF m = new RectF(panel.left * s, panel.top * s, panel.right * s, panel.bottom * s);
		iv.getImageMatrix().mapRect(m);
		// The panel fills the view when one side matches within a pixel; the other side may be
		// shorter, and the failure message prints the mapped rectangle.
		assertTrue(m.toString(), Math.abs(m.width() - iv.getWidth()) < 1 || Math.abs(m.height() - iv.getHeight()) < 1);
		// Both centre checks allow one pixel for rounding.
		assertEquals(iv.getWidth() / 2f, m.centerX(), 1);
		assertEquals(iv.getHeight() / 2f, m.centerY(), 1);
	}

	private static String call(String service, String... params) {
		List<DataGate.Param> l = new ArrayList<>();
		// params are read as name, value pairs: ("nid", "101") sends nid=101; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			l.add(new DataGate.Param(params[i], params[i + 1]));
		return DataGate.execute(service, l);
	}

	private static void yes() {
		// Confirms the latest alert dialog, then idles so the confirmed removal has run before the
		// caller checks the disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadFromDetailsThenRemoveFromHomeShelfAndDetails() throws Exception {
		BookDetailsActivity a = details("101");
		final TextView cover = a.findViewById(R.id.details_cover_text);
		final List<String> shown = new ArrayList<>();
		// Records every text the cover label shows, so the whole progress sequence can be compared
		// after the load.
		cover.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		Intent reader = readNow(a);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("Harbor Lights", reader.getStringExtra("BOOK_NAME"));
		// All five pages, the navigation file and the loadfinish file must exist after the load.
		for (String f : Arrays.asList("001.jpg", "002.jpg", "003.jpg", "004.jpg", "005.jpg", "navigation.xml", "loadfinish"))
			assertTrue(f, new File(dir("101"), f).exists());
		// Progress rises by 20% per page over five pages, from 0% to 100%, and ends with "Read
		// now".
		assertEquals(Arrays.asList("Loading 0%", "Loading 20%", "Loading 40%", "Loading 60%", "Loading 80%",
				"Loading 100%", "Read now"), shown);
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.details_progress)).getProgress());
		assertEquals(View.VISIBLE, a.findViewById(R.id.details_remove_book).getVisibility());

		// on the home offline shelf, marked as a book with panels, and removable there
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView shelves = home.findViewById(R.id.home_category_listview);
		waitFor(() -> shelves.getAdapter() != null && shelves.getAdapter().getCount() > 1);
		HListView row = null;
		// Shelf rows are scanned from the top until one holds the view tagged "offline"; that row
		// lists the single loaded book.
		for (int k = 0; row == null; k++)
			row = shelves.getAdapter().getView(k, null, shelves).findViewWithTag("offline");
		assertEquals(1, row.getAdapter().getCount());
		View cell = row.getAdapter().getView(0, null, row);
		// frog_icon marks a book with panel navigation, and this book was loaded with its
		// navigation.xml.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.frog_icon).getVisibility());
		cell.findViewById(R.id.cover_delete).performClick();
		yes();
		assertFalse(dir("101").exists());

		// loaded again, and removed from details
		a = details("101");
		View remove = a.findViewById(R.id.details_remove_book);
		// The remove button stays INVISIBLE until the book is loaded again, and goes back to
		// INVISIBLE once the book is deleted.
		assertEquals(View.INVISIBLE, remove.getVisibility());
		readNow(a);
		assertTrue(GlobalData.isBookExists("101"));
		remove.performClick();
		yes();
		assertFalse(dir("101").exists());
		assertEquals(View.INVISIBLE, remove.getVisibility());
	}

	@Test
	public void runningLoadFollowsNewScreenAndFailedLoadWritesNoMarker() throws Exception {
		// The server base comes from book 102's files_directory with "102/pages" removed, so the
		// same base builds the URLs for books 102 and 103.
		String base = new JSONObject(call("webservice_get_comic_detail_by_nid.php", "nid", "102"))
				.getJSONArray("array").getJSONObject(0).getString("files_directory").replace("102/pages", "");
		// Two sets of views: the load starts reporting into bar1 and text1, and updateReferences
		// moves it to bar2 and text2, as a recreated details screen would.
		ProgressBar bar1 = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal), bar2 = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
		TextView text1 = new TextView(app), text2 = new TextView(app);
		final BookLoadAsyncTask t = BookLoadAsyncTask.startLoad("102", base + "102/pages", app, false, bar1, text1, "4", null,
				base + "102/navigation.xml");
		// While book 102 loads, updateReferences returns the running task itself; once the load
		// has finished it returns null.
		assertSame(t, BookLoadAsyncTask.updateReferences("102", base + "102/pages", app, bar2, text2, "4", null, null));
		waitFor(() -> t.getStatus() == Status.FINISHED);
		// text1 only received the first message, so every later update went to the views passed to
		// updateReferences.
		assertEquals("Loading 0%", text1.getText().toString());
		assertEquals("Read now", text2.getText().toString());
		assertEquals(100, bar2.getProgress());
		assertTrue(GlobalData.isBookExists("102"));
		assertFalse(new File(dir("102"), "navigation.xml").exists()); // the server has none for it
		assertNull(BookLoadAsyncTask.updateReferences("102", base + "102/pages", app, bar2, text2, "4", null, null));

		// book 103 has 3 pages: asking for 5 fails at the fourth
		final BookLoadAsyncTask f = BookLoadAsyncTask.startLoad("103", base + "103/pages", app, false, null, null, "5", null, null);
		waitFor(() -> f.getStatus() == Status.FINISHED);
		// Pages fetched before the failure stay on disk, but with no loadfinish file isBookExists
		// is false, and a toast reports the failure.
		assertTrue(new File(dir("103"), "003.jpg").exists());
		assertFalse(new File(dir("103"), "004.jpg").exists());
		assertFalse(GlobalData.isBookExists("103"));
		assertEquals("The book could not be downloaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsFromServerDuringTheDownloadAndFromDiskAfter() throws Exception {
		// The details are opened but the book is not downloaded, so the first reader must take its
		// pages from the server.
		BookDetailsActivity d = details("102");
		File imgCache = new File(Environment.getExternalStorageDirectory(), ".cf/imgCache");
		String url = GlobalData.loadBookCache("102").getString("files_directory") + "/001.jpg";
		final ReaderActivity r = reader("102", null).get();
		waitFor(() -> page(r, 1) != null && page(r, 1).getDrawable() != null);
		assertFalse(new File(dir("102"), "001.jpg").exists());
		// The image cache names each file after the URL's String.hashCode, so this file shows the
		// page went through the network image loader.
		assertTrue(new File(imgCache, String.valueOf(url.hashCode())).exists()); // fetched from the server
		assertEquals("1 / 4", ((TextView) r.findViewById(R.id.reader_page)).getText().toString());

		readNow(d);
		// Clearing the cache removes the network copy, so its absence afterwards proves the second
		// reader read the page from disk.
		new com.ralvetec.comicsfix.utils.ImageLoader(app, 100).clearCache();
		final ReaderActivity again = reader("102", null).get();
		waitFor(() -> page(again, 1) != null && page(again, 1).getDrawable() != null);
		// The adapter holds one item more than the four pages: the after-reading page.
		assertEquals(4, pager(again).getAdapter().getCount() - 1);
		assertFalse(new File(imgCache, String.valueOf(url.hashCode())).exists()); // read from disk
	}

	@Test
	public void resumesAtTheLastPageAndKeepsHistoryAfterARestart() throws Exception {
		details("104");
		ActivityController<ReaderActivity> c = reader("104", null);
		turnTo(c.get(), 3);
		// After the reader is destroyed, initStorage reloads the stores from their files, so the
		// checks only pass if history and the last page were saved.
		c.pause().stop().destroy();
		app.initStorage(); // as after a restart: the stores are read back from their files
		assertEquals("104", HistoryStorage.getInstance().getAllData().get(0).id);
		assertEquals("Paper Moons", HistoryStorage.getInstance().getAllData().get(0).name);
		ReaderActivity r = reader("104", null).get();
		// Item 3 is shown as "4 / 6": the page indicator counts from one.
		assertEquals(3, pager(r).getCurrentItem());
		assertEquals("4 / 6", ((TextView) r.findViewById(R.id.reader_page)).getText().toString());
	}

	@Test
	public void bookmarkIsListedAndOpensTheReaderAtItsPage() throws Exception {
		details("104");
		ActivityController<ReaderActivity> c = reader("104", null);
		ReaderActivity r = c.get();
		// The icon shows bookmark_add on an unmarked page and bookmark_remove on a marked one;
		// marking item 2 saves the page the list shows as "page: 3".
		assertEquals(R.drawable.bookmark_add, bookmarkIcon(r));
		turnTo(r, 2);
		r.findViewById(R.id.reader_bookmark).performClick();
		assertEquals(R.drawable.bookmark_remove, bookmarkIcon(r));
		turnTo(r, 4);
		assertEquals(R.drawable.bookmark_add, bookmarkIcon(r));
		c.pause().stop().destroy();
		app.initStorage();
		BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		ListView list = b.findViewById(R.id.list_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Paper Moons, page: 3", texts(list.getAdapter().getView(0, null, list)).trim());
		shadowOf(list).performItemClick(0);
		// The bookmark's Intent opens the reader at item 2 with the page shown as marked; tapping
		// the button again removes it and leaves the book's page list empty.
		r = Robolectric.buildActivity(ReaderActivity.class, nextStarted(b)).setup().get();
		assertEquals(2, pager(r).getCurrentItem());
		assertEquals(R.drawable.bookmark_remove, bookmarkIcon(r));
		r.findViewById(R.id.reader_bookmark).performClick();
		assertEquals(R.drawable.bookmark_add, bookmarkIcon(r));
		assertTrue(BookmarkStorage.getInstance().getBookmarksByBookId("104").pages.isEmpty());
	}

	@Test
	public void navigationBookPlaysItsPanelsThenTheNextPage() throws Exception {
		readNow(details("101"));
		final ReaderActivity r = reader("101", null).get();
		final ImageView p1 = page(r, 1);
		waitFor(() -> p1.getDrawable() != null);
		// Page 1 first zooms onto its first panel, and after that panel's 2-second timeout onto
		// the second, while the pager stays on item 0.
		assertZoomedTo(p1, new RectF(0, 0, 100, 70));
		idle(2000); // the first panel's own timeout
		assertZoomedTo(p1, new RectF(0, 70, 100, 150));
		assertEquals(0, pager(r).getCurrentItem());
		idle(3000); // the book's default
		// Once the last panel's time is up the reader turns to item 1, and page 1 goes back to
		// FIT_CENTER.
		assertEquals(1, pager(r).getCurrentItem());
		assertEquals(ImageView.ScaleType.FIT_CENTER, p1.getScaleType());
		// The waits follow the panel times of the next pages, each ending with a turn to the next
		// item.
		idle(7000);
		assertEquals(2, pager(r).getCurrentItem());
		idle(3000);
		assertEquals(3, pager(r).getCurrentItem());
		idle(10000); // page 4 has no panels: it stays
		assertEquals(3, pager(r).getCurrentItem());
	}

	@Test
	public void pageFlipsReachTheServerNowOrWhenTheNetworkComesBack() throws Exception {
		signIn("7", "maraquill", "mara@comicsfix.test");
		details("102");
		ActivityController<ReaderActivity> c = reader("102", null);
		turnTo(c.get(), 1);
		turnTo(c.get(), 2);
		c.get().finish();
		c.pause().stop().destroy();
		// Two page turns give COUNT 2: closing the reader starts PageCounterService with the count
		// and book id, and the test runs the service itself, because Robolectric only records
		// started services.
		Intent counted = shadowOf(app).getNextStartedService();
		assertEquals(2, counted.getIntExtra(PageCounterService.COUNT, 0));
		assertEquals("102", counted.getStringExtra(PageCounterService.BOOK_ID));
		Robolectric.buildService(PageCounterService.class, counted).create().startCommand(0, 1);
		waitFor(() -> server.pageFlips("102") == 2);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// The active network becomes a disconnected Wi-Fi connection, so the next flip can't reach
		// the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		c = reader("102", null);
		turnTo(c.get(), 3);
		c.get().finish();
		c.pause().stop().destroy();
		Robolectric.buildService(PageCounterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		// A connectivity broadcast while still offline starts no service and the server count
		// stays 2; after the network is back, the same broadcast starts the service again and the
		// kept flip raises the count to 3.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService()); // still offline: kept for later
		assertEquals(2, server.pageFlips("102"));
		shadowOf(cm).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(PageCounterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 3);
		waitFor(() -> server.pageFlips("102") == 3);
	}

	@Test
	public void afterReadingPageNextReadMoreBooksReviewsVotesAndShares() throws Exception {
		signIn("7", "maraquill", "mara@comicsfix.test");
		// Seeds earlier votes of 2 for story, art and overall, so the after-reading page has
		// stored ratings to show.
		call("webservice_fivestar_vote.php", "nid", "101", "op", "1", "uid", "7", "vote_story", "2", "vote_art", "2", "vote_overall", "2");
		details("101");
		ActivityController<ReaderActivity> c = reader("101", "4");
		ReaderActivity r = c.get();
		// Turning to item 5, past the last page, shows the after-reading page, where the bookmark
		// button is hidden.
		turnTo(r, 5);
		assertEquals(View.GONE, r.findViewById(R.id.reader_bookmark).getVisibility());
		AfterReadingView ar = null;
		// The pager's children are scanned because the after-reading page's child index is not
		// fixed.
		for (int i = 0; ar == null; i++)
			if (pager(r).getChildAt(i) instanceof AfterReadingView)
				ar = (AfterReadingView) pager(r).getChildAt(i);
		final TextView reviews = ar.findViewById(R.id.ar_review_text);
		final RatingBar story = ar.findViewById(R.id.ar_vote_1);
		final HListView more = ar.findViewById(R.id.ar_more_listview);
		// Waits for all three loads to arrive: the reviews label, the stored story vote and the
		// more-books list.
		waitFor(() -> reviews.getVisibility() == View.VISIBLE && story.getRating() == 2 && more.getAdapter() != null);

		// more books by the same hand
		assertEquals("More from Mara Quill,Theo Vance", ((TextView) ar.findViewById(R.id.ar_more_text)).getText().toString());
		assertEquals(2, more.getAdapter().getCount());
		((ViewGroup) more.getAdapter().getView(1, null, more)).getChildAt(0).performClick();
		assertEquals("103", nextStarted(r).getStringExtra(BookDetailsActivity.BOOK_ID));

		// reviews: read, an empty one does nothing, a written one is posted
		assertEquals("Read reviews (1)", reviews.getText().toString());
		reviews.performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.review_submit).performClick();
		// Submitting an empty review leaves the dialog open; a written one closes it, and the text
		// then appears in the server's reviews for the book.
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.review_user_review)).setText("Lovely tides.");
		d.findViewById(R.id.review_submit).performClick();
		assertFalse(d.isShowing());
		waitFor(() -> call("webservice_reviews.php", "nid", "101", "op", "0", "uid", "7").contains("Lovely tides."));

		// the share buttons
		String text = "I'm reading Harbor Lights on ComicsFix";
		ar.findViewById(R.id.ar_share_all).performClick();
		assertEquals(text, nextStarted(r).getStringExtra(Intent.EXTRA_TEXT));
		ar.findViewById(R.id.ar_share_facebook).performClick();
		Intent fb = nextStarted(r);
		assertEquals(SFacebookActivity.class.getName(), fb.getComponent().getClassName());
		assertEquals(text, fb.getStringExtra("text"));
		ar.findViewById(R.id.ar_share_mail).performClick();
		// The mail button starts a chooser, whose EXTRA_INTENT carries the message/rfc822 Intent.
		Intent mail = nextStarted(r).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		ar.findViewById(R.id.ar_share_twitter).performClick();
		// With no Twitter app installed, a toast is shown instead of an Intent.
		assertEquals("Twitter app isn't found", ShadowToast.getTextOfLatestToast());

		// votes go out when the reader closes: here through the next read's cover, which opens its details
		story.setRating(4);
		((RatingBar) ar.findViewById(R.id.ar_vote_3)).setRating(5);
		// Story changes to 4 and overall to 5 while art keeps the seeded 2, which is what the
		// expected JSON checks once the reader is destroyed.
		ar.findViewById(R.id.ar_read_next_cover).performClick();
		assertTrue(r.isFinishing());
		assertEquals("102", nextStarted(r).getStringExtra(BookDetailsActivity.BOOK_ID));
		c.pause().stop().destroy();
		waitFor(() -> new JSONObject(call("webservice_fivestar_vote.php", "nid", "101", "op", "0", "uid", "7"))
				.toString().equals("{\"vote_story\":4,\"vote_art\":2,\"vote_overall\":5}"));
	}

	@Test
	public void afterReadingPageWithoutNextReadOrWithAnErrorReply() throws Exception {
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		JSONObject paperMoons = new JSONObject(call("webservice_get_comic_detail_by_nid.php", "nid", "104")).getJSONArray("array").getJSONObject(0);
		// Book 104 has no next read, so tapping the next-read cover starts nothing and leaves the
		// activity open.
		new AfterReadingView(a, "104", "Paper Moons", paperMoons).findViewById(R.id.ar_read_next_cover).performClick();
		assertFalse(a.isFinishing());
		assertNull(nextStarted(a));
		// the next read's details come back as an error reply
		JSONObject harbor = new JSONObject(call("webservice_get_comic_detail_by_nid.php", "nid", "101")).getJSONArray("array").getJSONObject(0);
		AtomicInteger hits = new AtomicInteger();
		// From here every request gets ERROR_REPLY and hits counts them; the view makes at least
		// two requests, and the test passes only if handling these replies throws nothing.
		DataGate.setServerUrl(replying(ERROR_REPLY, hits));
		new AfterReadingView(a, "101", "Harbor Lights", harbor);
		waitFor(() -> hits.get() >= 2);
		settle();
	}
}
