/*
 * Stand-in for Facebook's sign-in and share, which need Facebook's servers: not to be reached here.
 * Sign-in answers on the main thread with the profile set by setProfile (tests only), or with null,
 * a cancelled sign-in, when none is set. A share is accepted and kept for getLastShare.
 */
package com.ralvetec.facebook;

import android.os.Handler;
import android.os.Looper;

public class FacebookStandIn {
	public static class Profile {
		public final String id, firstName, lastName, email;

		public Profile(String id, String firstName, String lastName, String email) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
		}
	}

	public interface SignInCallback {
		/** The signed-in profile, or null when the sign-in was cancelled. */
		void onSignIn(Profile profile);
	}

	private static Profile profile;
	private static String[] lastShare;

	public static void setProfile(Profile p) {
		profile = p;
	}

	public static void signIn(final SignInCallback callback) {
		final Profile p = profile;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSignIn(p);
			}
		});
	}

	/** Posts text, picture and link; done runs on the main thread once the post is accepted. */
	public static void share(String text, String picture, String link, Runnable done) {
		lastShare = new String[] { text, picture, link };
		new Handler(Looper.getMainLooper()).post(done);
	}

	/** The last post shared as {text, picture, link}, or null. */
	public static String[] getLastShare() {
		return lastShare;
	}
}
