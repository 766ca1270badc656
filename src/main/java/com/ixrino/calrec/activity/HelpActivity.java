/*
 * Shows a help page packaged with the app in a WebView that has built-in zoom controls.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixrino.calrec.R;

/**
 * Help menu activity. Contains a simple WebView for fancy help pages.
 *
 */
public class HelpActivity extends Activity {
	
	private WebView webViewHelp;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setUIContent();
	}

	private void setUIContent() {
		fillUiElements();
		webViewHelp.loadUrl("file:///android_res/raw/shake_records_help_en.html");
	}

	private void fillUiElements() {
		webViewHelp = (WebView)findViewById(R.id.webView_help);
		webViewHelp.getSettings().setBuiltInZoomControls(true);
	}
}
