/*
 * Starts the home screen the way a new user first sees it, skips its sign-in prompt, and waits
 * until the home data has loaded and the cover images are set. It then lays the window out at the
 * configured display size, prints what the screen shows, and draws the window into a PNG. Each
 * step relies on the one before it: covers can only be checked once layout has run.
 */
package com.ralvetec.comicsfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvetec.comicsfix.data.HomeStorage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test: `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`):
 * the server stand-in on the app's server_url, HomeActivity as a first-start guest, what the screen
 * shows once its covers are in, and a screenshot home.png in the build folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-420dpi")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("Comics server stand-in on the server_url setting: " + app.getString(R.string.server_url));
		// This must come before setup(), which runs the activity's create, start and resume, so
		// the first-start path is taken.
		setFirstTime(true);
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// This is the most recently shown dialog, taken to be the first-start prompt; if no dialog
		// was shown it is null and the next line fails.
		Dialog prompt = ShadowDialog.getLatestDialog();
		System.out.println("== First-start prompt:\n" + texts(prompt.getWindow().getDecorView()) + "(skipped)");
		prompt.findViewById(R.id.asi_skip_signin).performClick();
		waitFor(() -> HomeStorage.getData() != null);
		View decor = a.getWindow().getDecorView();
		int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
		// Measure and layout are run by hand at the display's pixel size from the qualifiers, so
		// the views have real sizes before anything is drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		// This runs the main-looper tasks that the layout pass queued.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> coversShown(decor));
		System.out.println("== Home screen:\n" + texts(decor));
		System.out.println("== Shelves:\n" + HomeServerTest.shelves(a, true));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", "target"), "home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Android ignores the quality value for lossless PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Banners (nid): " + HomeServerTest.banners(a, 3));
		System.out.println("== Screenshot: " + png + " (" + w + "x" + h + ")");
	}

	/** Whether every cover on the shelves shown has its image. */
	private static boolean coversShown(View view) {
		// Search depth first, stopping at the first cover whose image is still missing.
		if (view.getId() == R.id.cover_icon)
			return ((ImageView) view).getDrawable() != null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (!coversShown(((ViewGroup) view).getChildAt(i)))
					return false;
		// A view with no cover inside it counts as done, so a tree with no covers at all returns
		// true.
		return true;
	}
}
