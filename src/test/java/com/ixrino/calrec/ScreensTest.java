/*
 * Drives the info screens through Robolectric activity builds and checks what each one shows and
 * which screen or intent a click leads to. Each test builds its activity with setup(), so the
 * create, start and resume steps have run before any view is read. The screens read the IS_PRO
 * preference when they are built, which is why the about test builds a second instance after
 * setting it.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrino.calrec.activity.AboutActivity;
import com.ixrino.calrec.activity.HelpActivity;
import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.ProFeaturesActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.activity.WhatsNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

public class ScreensTest extends AppTest {

	@Test
	public void aboutShowsTheVersionAndLeadsToProAndWhatsNew() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
		about.findViewById(R.id.unlockButton).performClick();
		assertEquals(ProFeaturesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.whatIsNewButton).performClick();
		assertEquals(WhatsNewActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		// Setting IS_PRO does not change the screen already built; the fresh build below reads it,
		// so the unlock button is gone and the full app name is shown.
		Settings.setBooleanPref("IS_PRO", true, app);
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.unlockButton).getVisibility());
		assertEquals(app.getString(R.string.app_name_full), ((TextView) about.findViewById(R.id.textAppName)).getText().toString());
	}

	@Test
	public void helpLoadsTheShippedPage() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = help.findViewById(R.id.webView_help);
		// The page is loaded from the raw resources by a file URL, so the test also opens that raw
		// resource to prove the shipped file has the expected content.
		assertEquals("file:///android_res/raw/shake_records_help_en.html", shadowOf(web).getLastLoadedUrl());
		InputStream page = app.getResources().openRawResource(R.raw.shake_records_help_en);
		// The \A delimiter matches only at the start of input, so next() returns the whole page as
		// a single token.
		assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Recording a call"));
	}

	@Test
	public void whatsNewPagesThroughAndClosesOnTheLast() {
		WhatsNewActivity news = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		TextView counter = news.findViewById(R.id.textPageCounter);
		Button next = news.findViewById(R.id.button_feature_next);
		// There are three pages: the counter starts at 1/3 and the previous button is gone on the
		// first page.
		assertEquals("1/3", counter.getText().toString());
		assertEquals(View.GONE, news.findViewById(R.id.button_feature_previous).getVisibility());
		next.performClick();
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		// On the last page the next button reads OK. Going back to 2/3 and then clicking next
		// twice passes the last page, and that finishes the activity.
		assertEquals(app.getString(R.string.button_ok), next.getText().toString());
		news.findViewById(R.id.button_feature_previous).performClick();
		assertEquals("2/3", counter.getText().toString());
		next.performClick();
		next.performClick();
		assertTrue(news.isFinishing());
	}

	@Test
	public void proFeaturesListAndGoProAsksToBuy() {
		ProFeaturesActivity pro = Robolectric.buildActivity(ProFeaturesActivity.class).setup().get();
		LinearLayout features = pro.findViewById(R.id.layoutFeatures);
		// There are twelve feature rows. After the show-all check is clicked, row 0 shows its
		// detail while row 11's detail stays gone; the second click clears the check again before
		// the single-row test.
		assertEquals(12, features.getChildCount());
		pro.findViewById(R.id.checkShowAll).performClick();
		assertEquals(View.VISIBLE, features.getChildAt(0).findViewById(R.id.text_detail).getVisibility());
		assertEquals(View.GONE, features.getChildAt(11).findViewById(R.id.text_detail).getVisibility());
		pro.findViewById(R.id.checkShowAll).performClick();

		// a row below the visible part scrolls into view with its details
		View row = features.getChildAt(9);
		row.findViewById(R.id.text_title).performClick();
		// Idling the main looper runs whatever the title click left queued, such as the scroll,
		// before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		ScrollView scroll = pro.findViewById(R.id.scrollFeatures);
		// The row counts as in view when its bottom is at or above the lower edge of the visible
		// window, which is scrollY plus the scroll view's height.
		assertTrue(row.getBottom() <= scroll.getScrollY() + scroll.getHeight());

		pro.findViewById(R.id.buttonGoPro).performClick();
		// Go pro closes this screen and hands the purchase to MainActivity through the
		// ACTION_BUY_PRO action instead of buying here.
		assertTrue(pro.isFinishing());
		android.content.Intent buy = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("com.ixrino.calrec.bo.ACTION_BUY_PRO", buy.getAction());
	}
}
