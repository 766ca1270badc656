/*
 * Shows a one-time app announcement or pages through feature notes stored in string-array
 * resources. onCreate reads a preference to choose between the announcement layout and the feature
 * pager. Leaving the announcement moves to the pager when feature titles exist. In the pager,
 * setUIElements loads the arrays and wires Back and Next. Those buttons move a one-based page
 * index, which setContent turns into texts, button states, an optional image and a counter.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrino.calrec.R;
import com.ixrino.calrec.util.Utils;

public class WhatsNewActivity extends Activity {
		
	private static final String LOG_TAG = "com.ixrino.calrec.activity.WhatsNewActivity";
	
	/**
	 * One-based page index; each array lookup subtracts 1.
	 */
	private int currentFeatureDisplayed = 1;
	private int featureCount = 0;
	/**
	 * Layout id now on screen, so onBackPressed can tell the announcement from the pager.
	 */
	private int currentContentId = 0;

	private boolean appAnnouncementShowed = false;
	
	
	private String[] texts;
	private String[] titles;
	
	private TextView textTitle;
	private TextView textContent;
	private TextView textHeader;
	private TextView textCounter;
	
	
	
	private Button buttonBack;
	private Button buttonNext;
	
	private ImageView image;
	
	/**
	 * True when at least one feature title exists, meaning the pager has something to show.
	 */
	public static boolean hasNewFeaturesOffer(Context ctx) {
		return ctx.getResources().getStringArray(
				R.array.whatIsNewTitles).length > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The default is true, so the announcement only appears when false was stored; it is then
		// set to true so it shows once.
		appAnnouncementShowed = Settings.getBooleanPref("com.ixrino.calrec.MAILREADER_ANNOUNCEMENT_SHOWED", 
				true, getBaseContext());
		
		if(!appAnnouncementShowed) {
			
			setContentView(R.layout.activity_whats_new_app);
			Settings.setBooleanPref("com.ixrino.calrec.MAILREADER_ANNOUNCEMENT_SHOWED", 
					true, getBaseContext());
			
			this.currentContentId = R.layout.activity_whats_new_app;
			
			findViewById(R.id.button_gotoplay).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the store listing for the package, then goes through onBackPressed so
					// the pager can follow.
					Utils.goToMarket("com.ixrino.email.reader", getBaseContext());
					onBackPressed();
				}
			});
			
			findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();					
				}
			}); 
				
		}
		
		else { 
		
			setContentView(R.layout.activity_whats_new);
			this.currentContentId = R.layout.activity_whats_new;
			setUIElements();
			
			setContent(currentFeatureDisplayed);
		}
	}
	


	@Override
	public void onBackPressed() {
		
	
			if(currentContentId == R.layout.activity_whats_new_app
					&& hasNewFeaturesOffer(this)) {
				// Instead of leaving, Back from the announcement swaps in the pager layout and
				// rebuilds its views, as onCreate's else branch does.
				setContentView(R.layout.activity_whats_new);
				this.currentContentId = R.layout.activity_whats_new;
				setUIElements();
				
				setContent(currentFeatureDisplayed);
				appAnnouncementShowed = false;
			}
			else {
				super.onBackPressed();
			}
		
	}



	private void setContent(int currentFeatureDisplayed) {
		// Callers always pass the field, so the parameter and this.currentFeatureDisplayed agree.
		// texts needs at least as many entries as titles.
		textTitle.setText(titles[currentFeatureDisplayed - 1]);
		
		textContent.setText(texts[currentFeatureDisplayed - 1]);
		
		// With three features, page 1 shows Next only, page 2 shows Back and Next, and page 3
		// shows Back and OK; a single feature shows OK with no Back.
		if(this.currentFeatureDisplayed == 1) {
			buttonNext.setVisibility(View.VISIBLE);			
			buttonBack.setVisibility(View.GONE);
			textContent.setVisibility(View.VISIBLE);
			
			if(this.currentFeatureDisplayed == featureCount) {
				buttonNext.setText(getString(R.string.button_ok));				
			} else {
				buttonNext.setText(R.string.button_next);
			}
			
		}		
		else if(this.currentFeatureDisplayed == featureCount) {
			buttonNext.setVisibility(View.VISIBLE);			
			buttonBack.setVisibility(View.VISIBLE);
			textContent.setVisibility(View.VISIBLE);
			
			buttonNext.setText(getString(R.string.button_ok));			
		}
		else {
			buttonNext.setText(R.string.button_next);
			textContent.setVisibility(View.VISIBLE);
			buttonNext.setVisibility(View.VISIBLE);			
			buttonBack.setVisibility(View.VISIBLE);
		}
		
		// If the image array is empty, the image view keeps its layout visibility; an empty name
		// for a page hides it.
		if(currentFeatureDisplayed <= featureCount && getResources()
				.getStringArray(R.array.whatIsNewImages).length > 0) {
			String imageName = getResources().getStringArray(
					R.array.whatIsNewImages)
					[currentFeatureDisplayed - 1];
			if(imageName != null && !imageName.isEmpty()) {
				image.setImageResource(
						getResources()
						.getIdentifier(imageName, "drawable", getPackageName()));
				image.setVisibility(View.VISIBLE);
			}
			else {
				image.setVisibility(View.GONE);
			}
		}

		// Shows, for example, 2/3.
		textCounter.setText(currentFeatureDisplayed + "/" + featureCount);
		
	}
	
	@SuppressWarnings("unused")
	private Activity thisActivity() {
		return this;
	}
	
	private void setUIElements() {

		texts = getResources().getStringArray(
				R.array.whatIsNewTexts);
		titles = getResources().getStringArray(
				R.array.whatIsNewTitles);
		
		textTitle = (TextView)findViewById(R.id.textFeatureTitle);
		textContent = (TextView)findViewById(R.id.textFeatureContent);
		textHeader = (TextView)findViewById(R.id.textWhatsNewHeader);
		textCounter = (TextView)findViewById(R.id.textPageCounter);
		
		textHeader.setText(R.string.text_tip_title_what_is_new);
		
		// The page count comes from the titles alone.
		featureCount = titles.length; 
		
		buttonNext = (Button) findViewById(R.id.button_feature_next);
		buttonBack = (Button) findViewById(R.id.button_feature_previous);
		image = (ImageView) findViewById(R.id.imageFeature);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentFeatureDisplayed == featureCount) {
					finish();
				}
				else {					
					setContent(++currentFeatureDisplayed);
				}				
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back is hidden on page 1, so this button never takes the index below 1.
				setContent(--currentFeatureDisplayed);
			}
		});
	}

}
