package com.ralvetec.comicsfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralvetec.comicsfix.data.HomeStorage;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test: `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`):
 * the server stand-in on the app's server_url, HomeActivity as a first-start guest, what the screen
 * shows, and a screenshot in target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-420dpi")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("Comics server stand-in on the server_url setting: " + app.getString(R.string.server_url));
		setFirstTime(true);
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Dialog prompt = ShadowDialog.getLatestDialog();
		System.out.println("== First-start prompt:\n" + texts(prompt.getWindow().getDecorView()) + "(skipped)");
		prompt.findViewById(R.id.asi_skip_signin).performClick();
		waitFor(() -> HomeStorage.getData() != null);
		View decor = a.getWindow().getDecorView();
		int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Home screen:\n" + texts(decor));
		System.out.println("== Shelves:\n" + HomeServerTest.shelves(a, true));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Banners (nid): " + HomeServerTest.banners(a, 3));
		System.out.println("== Screenshot: target/home.png (" + w + "x" + h + ")");
	}
}
