/*
 * Robolectric tests of sign-in, sign-up and Facebook flows. Each test builds LoginActivity,
 * SignupActivity, HomeActivity or SFacebookActivity through start, fills fields by id with type
 * and taps with click. It then checks the activity's result code, GlobalData's signed-in flag and
 * user JSON, field errors or the latest toast. The home flow has two phases: loginFromHome keeps
 * home in a field and returns the Intent it launched, and the test later feeds a result for that
 * same Intent back to home through its shadow. FacebookStandIn's profile is static, so it is
 * cleared before every test and set only by tests that need one.
 */
package com.ralvetec.comicsfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.facebook.FacebookStandIn;
import com.ralvetec.facebook.FacebookStandIn.Profile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
	/**
	 * Set only by loginFromHome; tests that use it hand the login result back to this same
	 * instance with receiveResult, so it must be the activity that issued the request.
	 */
	private HomeActivity home;

	/**
	 * Runs before each test so no profile leaks between tests;
	 * cancelledFacebookSignInChangesNothing expects this null profile to lead to no finish, no
	 * toast and no sign-in.
	 */
	@Before
	public void noFacebookProfile() {
		FacebookStandIn.setProfile(null);
	}

	/**
	 * setup() runs create, start and resume and makes the activity visible, so views and listeners
	 * exist before the test types or clicks; tests without a request pass a null Intent.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Null when validation set no error on the field, which lets callers assert that a field was
	 * left untouched.
	 */
	private static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	/**
	 * performClick runs the listener at once on the test thread; work it starts in the background
	 * may finish later, which is why tests wait for the outcome afterwards.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The guest home's login icon: the request home made. */
	private Intent loginFromHome() {
		home = start(HomeActivity.class, null);
		click(home, R.id.home_login_icon);
		// The Intent home asked to start serves twice: as the Intent that builds LoginActivity,
		// and as the request key when the result is handed back to home.
		return nextStarted(home);
	}

	/**
	 * The result code is read only once the activity is finishing, then GlobalData's signed-in
	 * flag is checked; callers read fields such as uid or mail from the returned user object.
	 */
	private JSONObject finishedSignedIn(Activity a) throws Exception {
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(GlobalData.isUserLoggedin(app));
		return GlobalData.getUserInfo(app);
	}

	@Test
	public void loginFromHomeReloadsHomeSignedIn() throws Exception {
		Intent request = loginFromHome();
		LoginActivity login = start(LoginActivity.class, request);
		type(login, R.id.login_email, "mara@comicsfix.test");
		type(login, R.id.login_password, "inkwell7");
		click(login, R.id.login_button);
		// The same email gives uid 7 in facebookSignInOfKnownEmailLogsIn, so password login and
		// Facebook login reach one account.
		assertEquals("7", finishedSignedIn(login).getString("uid"));

		// Handing RESULT_OK back makes home finish and start a new HomeActivity, so the home
		// screen reloads in the signed-in state.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(home.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyField() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_email, "mara@comicsfix.test");
		type(login, R.id.login_password, "harbor12");
		click(login, R.id.login_button);
		// A wrong password is reported only by a toast: the activity stays open and no user is
		// signed in.
		waitFor(() -> app.getString(R.string.login_toast_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(GlobalData.isUserLoggedin(app));

		// An empty email fails local validation: only the email field gets the required message
		// and the progress bar stays GONE, showing no request was sent.
		type(login, R.id.login_email, "");
		click(login, R.id.login_button);
		assertEquals(app.getString(R.string.signup_email_necessary), error(login, R.id.login_email).toString());
		assertNull(error(login, R.id.login_password));
		assertEquals(View.GONE, login.findViewById(R.id.login_progressbar).getVisibility());
	}

	@Test
	public void signupLinkOpensSignupFromHome() {
		Intent request = loginFromHome();
		LoginActivity login = start(LoginActivity.class, request);
		// The signup link does not open SignupActivity itself; it finishes with RESULT_DO_SIGNUP,
		// and home starts SignupActivity when it receives that code.
		click(login, R.id.login_signup);
		assertTrue(login.isFinishing());
		assertEquals(HomeActivity.RESULT_DO_SIGNUP, shadowOf(login).getResultCode());

		shadowOf(home).receiveResult(request, HomeActivity.RESULT_DO_SIGNUP, null);
		assertEquals(SignupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void signupWithNewEmailSignsIn() throws Exception {
		SignupActivity signup = start(SignupActivity.class, null);
		type(signup, R.id.signup_fname, "Lena");
		type(signup, R.id.signup_lname, "Quill");
		type(signup, R.id.signup_email, "lena@comicsfix.test");
		type(signup, R.id.signup_password, "quill9");
		type(signup, R.id.signup_password_confirm, "quill9");
		click(signup, R.id.signup_button);
		assertEquals("lena@comicsfix.test", finishedSignedIn(signup).getString("mail"));
	}

	@Test
	public void signupRefusesDifferingPasswordsAndTakenEmail() throws Exception {
		SignupActivity signup = start(SignupActivity.class, null);
		type(signup, R.id.signup_email, "mara@comicsfix.test");
		type(signup, R.id.signup_password, "quill9");
		type(signup, R.id.signup_password_confirm, "quill8");
		click(signup, R.id.signup_button);
		// A confirmation that differs is caught before any request: only the confirm field shows
		// an error and no progress is shown.
		assertEquals(app.getString(R.string.signup_pswd_confirm), error(signup, R.id.signup_password_confirm).toString());
		assertEquals(View.GONE, signup.findViewById(R.id.signup_progressbar).getVisibility());

		// With matching passwords the request is sent, and the server refuses the registered email
		// with a toast containing "already taken".
		type(signup, R.id.signup_password_confirm, "quill9");
		click(signup, R.id.signup_button);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already taken"));
		assertFalse(signup.isFinishing());
		assertFalse(GlobalData.isUserLoggedin(app));

		// An email without "@" fails the local format check, again before any progress is shown.
		type(signup, R.id.signup_email, "mara.comicsfix.test");
		click(signup, R.id.signup_button);
		assertEquals(app.getString(R.string.signup_email_invalid), error(signup, R.id.signup_email).toString());
		assertEquals(View.GONE, signup.findViewById(R.id.signup_progressbar).getVisibility());
	}

	@Test
	public void facebookSignInOfKnownEmailLogsIn() throws Exception {
		// A profile whose email is already registered signs into that account (uid 7), even when
		// started from the signup screen.
		FacebookStandIn.setProfile(new Profile("1007", "Mara", "Vell", "mara@comicsfix.test"));
		SignupActivity signup = start(SignupActivity.class, null);
		click(signup, R.id.facebook_button);
		assertEquals("7", finishedSignedIn(signup).getString("uid"));
	}

	@Test
	public void facebookSignInOfNewEmailSignsUp() throws Exception {
		FacebookStandIn.setProfile(new Profile("2001", "Nia", "Park", "nia+fb@comicsfix.test"));
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.facebook_button);
		JSONObject user = finishedSignedIn(login);
		assertEquals("nia+fb@comicsfix.test", user.getString("mail"));
		assertEquals("nia+fb", user.getString("name"));
		assertEquals(app.getString(R.string.signup_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledFacebookSignInChangesNothing() {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.facebook_button);
		// Idling the main looper runs all queued work first, so the checks for no finish, no toast
		// and no sign-in see the final state.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(GlobalData.isUserLoggedin(app));
	}

	@Test
	public void facebookShareSendsThePostAndCloses() throws Exception {
		// Text, picture and link, in the order of the extras; assertArrayEquals checks that
		// getLastShare returns the same content in the same order.
		String[] post = { "I just read Harbor Lights", "http://localhost:1/cover.jpg", "comics/harbor-lights" };
		SFacebookActivity share = start(SFacebookActivity.class, new Intent(app, SFacebookActivity.class)
				.putExtra("text", post[0]).putExtra("picture", post[1]).putExtra("link", post[2]));
		// The share text must be visible in the window's views before anything is sent.
		assertTrue(texts(share.getWindow().getDecorView()).contains(post[0]));
		click(share, R.id.sfacebook_share);
		waitFor(share::isFinishing);
		assertArrayEquals(post, FacebookStandIn.getLastShare());
	}
}
