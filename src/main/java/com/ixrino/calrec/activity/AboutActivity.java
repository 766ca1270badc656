/*
 * Shows an about screen with the app name and version, and buttons to share the app, buy the pro
 * upgrade, open the blog, rate the app, see what is new and browse more apps. onCreate hides the
 * title bar and inflates the layout, then setUIContent reads the version name, binds each view and
 * attaches its click handler. When Utils.isProVersion reports pro, the full app name is shown and
 * the unlock button is hidden. Tapping the logo opens SetupActivity.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrino.calrec.R;
import com.ixrino.calrec.util.Utils;

public class AboutActivity extends Activity {

    private static final String LOG_TAG = "AboutActivity";
    private TextView textAppName;
    private TextView textVersion;
    private Button blogButton;
    private Button rateButton;
    private Button shareButton;
    private Button unlockButton;
    private Button whatIsNewButton;
    private Button moreButton;
    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        setUIContent();
    }

    private void setUIContent() {
        // Stays "-" if the package lookup fails, so the screen then shows "v -".
        String version = "-";

        try {
            // Flags 0 ask only for the basic package info, which is enough to read versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "package ingo not available! " + e.getMessage());
            e.printStackTrace();
        }

        textAppName = (TextView) findViewById(R.id.textAppName);
        shareButton = (Button) findViewById(R.id.shareButton);
        unlockButton = (Button) findViewById(R.id.unlockButton);
        blogButton = (Button) findViewById(R.id.blogButton);
        textVersion = (TextView) findViewById(R.id.textVersion);
        rateButton = (Button) findViewById(R.id.ratingButton);
        whatIsNewButton = (Button) findViewById(R.id.whatIsNewButton);
        moreButton = (Button) findViewById(R.id.moreButton);
        logoView = (ImageView) findViewById(R.id.imageInfo);

        // Pro users see the full app name; other users keep the name set in the layout.
        if (Utils.isProVersion(this)) {
            textAppName.setText(getString(R.string.app_name_full));
        }

        textVersion.setText("v " + version);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.purchasePro(getBaseContext());
            }
        });

        // Hidden rather than disabled, so pro users never see an upgrade offer.
        if (Utils.isProVersion(this)) {
            unlockButton.setVisibility(View.GONE);
        }

        blogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBlog();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.goToRating(getBaseContext());
            }
        });

        whatIsNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WhatsNewActivity when it has features to offer, and otherwise falls back
                // to this app's store page.
                if (WhatsNewActivity.hasNewFeaturesOffer(AboutActivity.this)) {
                    startActivity(new Intent(getBaseContext(), WhatsNewActivity.class));
                } else {
                    Utils.goToMarket(getPackageName(), AboutActivity.this);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.goToWebLink(getBaseContext(), "https://play.google.com/store/search?q=pub%3AExample%20Developer");
            }
        });

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo acts as an extra entry point back into setup.
                startActivity(new Intent(getBaseContext(), SetupActivity.class));
            }
        });
    }

    /**
     * Opens the blog URL from a string resource with ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no app can handle the intent.
     */
    protected void goToBlog() {
        String url = getString(R.string.url_shakerecords_blog);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Builds a text/plain share intent. The body is the share text, a blank line, the link label,
     * a newline and the store link from Settings, and the result is wrapped in a chooser titled
     * "Share via".
     */
    protected void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.text_share_app_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getText(R.string.text_share_app_body) + "\n\n"
                 + getText(R.string.text_share_app_link) + "\n" + Settings.getMarketWebLinkString(this));
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

}
