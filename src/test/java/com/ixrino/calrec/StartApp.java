/*
 * Builds MainActivity with native graphics on a 360 by 640 dp xhdpi screen. It draws the window's
 * decor view into an ARGB bitmap of the laid-out size and writes that bitmap as a PNG. It asserts
 * nothing; the written file is its result.
 */
package com.ixrino.calrec;

import android.graphics.Bitmap;
import android.view.View;

import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: builds the main screen as the launcher would and writes it to target/main-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// the intro ran before: the launcher shows the list straight away
		Settings.setBooleanPref("SETUP_FINISHED", true, RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// setup() has already laid out the window, so the decor view's width and height are its
		// pixel size; a zero size would make createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
