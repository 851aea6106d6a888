/*
 * Checks HomeActivity's first-start sign-in prompt, its left menu for guests and for signed-in
 * users, the age dialog behind the parent password, clear cache, and logout. Dialogs are reached
 * through Robolectric's shadows. Buttons whose work is posted are followed by idling the main
 * looper. assertRestarted checks that an action ended with the home finishing and starting a new
 * HomeActivity.
 */
package com.ralvetec.comicsfix;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Home screen: first start, left menu, age rating, clear cache, logout. */
public class HomeTest extends AppTestBase {
	private HomeActivity home() {
		// Returns as soon as setup ends. Home data may still be loading at that point.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** A signed-in start asks for the user's access; its answer must not come after a logout. */
	private void signedInStartDone() throws Exception {
		waitFor(() -> GlobalData.getUserInfo(app).has("appaccess"));
	}

	private static List<String> menu(HomeActivity a) {
		ListView m = a.findViewById(R.id.home_left_menu);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < m.getAdapter().getCount(); i++)
			l.add((String) m.getAdapter().getItem(i));
		return l;
	}

	/** Presses a dialog's button: the dialog acts when the main looper runs. */
	private static void ok(AlertDialog d) {
		d.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the left menu's item with that text and answers its dialog with the positive button. */
	private static void menuAndConfirm(HomeActivity a, int item) {
		ListView m = a.findViewById(R.id.home_left_menu);
		// Finds the item's position by its text, so a change in menu order does not break the
		// helper.
		shadowOf(m).performItemClick(menu(a).indexOf(a.getString(item)));
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The home was finished and started anew. */
	private static void assertRestarted(HomeActivity a) {
		assertTrue(a.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	/** Types into the parent password dialog and presses OK. */
	private static void password(HomeActivity a, String text) {
		a.findViewById(R.id.home_age_icon).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		ok(d);
	}

	@Test
	public void firstStartPromptsSignInAndSkipLoadsHomeAsGuest() throws Exception {
		setFirstTime(true);
		HomeActivity a = home();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		final ListView shelves = a.findViewById(R.id.home_category_listview);
		// No shelves are set while the first-start prompt is still open.
		assertNull(shelves.getAdapter());
		d.findViewById(R.id.asi_skip_signin).performClick();
		assertFalse(d.isShowing());
		// Skipping leaves the user as a guest, so the menu offers Login.
		assertTrue(menu(a).contains("Login"));
		// The count includes the header, so more than one item means at least one shelf has
		// loaded.
		waitFor(() -> shelves.getAdapter() != null && shelves.getAdapter().getCount() > 1);
	}

	@Test
	public void firstStartSignInThenCancelledSignupLoadsHomeAsGuest() throws Exception {
		setFirstTime(true);
		HomeActivity a = home();
		ShadowDialog.getLatestDialog().findViewById(R.id.asi_signin).performClick();
		// The sign-in screen answers RESULT_DO_SIGNUP, and home responds by starting the signup
		// screen.
		shadowOf(a).receiveResult(nextStarted(a), HomeActivity.RESULT_DO_SIGNUP, null);
		Intent signup = nextStarted(a);
		assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
		// Cancelling signup still has to end in a guest home with shelves.
		shadowOf(a).receiveResult(signup, Activity.RESULT_CANCELED, null);
		final ListView shelves = a.findViewById(R.id.home_category_listview);
		waitFor(() -> shelves.getAdapter() != null && shelves.getAdapter().getCount() > 1);
	}

	@Test
	public void leftMenuDiffersForGuestAndSignedInUser() throws Exception {
		HomeActivity a = home();
		// The blank item comes just before Login, between Clear cache and Login.
		assertEquals(Arrays.asList("History", "Offline library", "Search", "Browse", "Clear cache", " ", "Login"), menu(a));
		a.findViewById(R.id.home_left_icon).performClick();
		ListView m = a.findViewById(R.id.home_left_menu);
		assertTrue(m.isShown());
		signIn("1", "editor", "editor@comicsfix.test");
		// The menu is built when home starts, so a new home is needed after signing in.
		a = home();
		assertEquals(Arrays.asList("Bookmarks", "Reading list", "History", "Offline library", "Search", "Browse",
				"Clear cache", " ", "Logout"), menu(a));
	}

	@Test
	public void ageDialogBehindParentPassword() throws Exception {
		signIn("1", "editor", "editor@comicsfix.test");
		HomeActivity a = home();
		signedInStartDone();
		TextView label = a.findViewById(R.id.home_age_icon);
		// Before any choice is made, a signed-in user's age label reads 18+.
		assertEquals("18+", label.getText().toString());
		// a new password is kept and opens the age list
		password(a, "1234");
		assertEquals("1234", GlobalData.getParentPassword(app));
		// Item 3 of the age list stores "10" and labels the icon "10+".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("10", GlobalData.getAge(app));
		assertEquals("10+", label.getText().toString());
		// the right one opens it again
		password(a, "1234");
		// Item 0 stores "0" and labels the icon "All".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("0", GlobalData.getAge(app));
		assertEquals("All", label.getText().toString());
		// a wrong one offers logout, which clears the user and the password
		password(a, "4321");
		AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.home_forgot_password), shadowOf(forgot).getMessage().toString());
		// Confirms the logout that the forgot-password dialog offers.
		ok(forgot);
		assertNull(GlobalData.getUserInfo(app));
		assertNull(GlobalData.getParentPassword(app));
		assertRestarted(a);
	}

	@Test
	public void clearCacheDeletesImagesAndHomeData() throws Exception {
		HomeActivity a = home();
		// The app's cache lives in ".cf" on external storage, with "home" for home data and
		// "imgCache" for images.
		File cf = new File(Environment.getExternalStorageDirectory(), ".cf");
		final File home = new File(cf, "home");
		waitFor(() -> home.exists()); // the home data was loaded and kept
		File img = new File(cf, "imgCache/x");
		img.getParentFile().mkdirs();
		// createNewFile returns true only for a new file, so the clear below must be the step that
		// removes it.
		assertTrue(img.createNewFile());
		menuAndConfirm(a, R.string.home_menu_clear_cache);
		assertFalse(home.exists());
		assertFalse(img.exists()); // covers still loading may make the folder again
		assertRestarted(a);
	}

	@Test
	public void logoutForgetsTheUser() throws Exception {
		signIn("1", "editor", "editor@comicsfix.test");
		HomeActivity a = home();
		signedInStartDone();
		menuAndConfirm(a, R.string.home_menu_logout);
		assertFalse(GlobalData.isUserLoggedin(app));
		assertRestarted(a);
	}
}
