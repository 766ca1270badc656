/*
 * Shows a scrolling list of feature rows, each with an icon, a title and an optional detail text
 * that can be expanded or collapsed. Buttons either close the screen or close it and start a
 * purchase through Utils. A stored price string, when present, is added to the purchase button's
 * label. The Show all checkbox opens or closes every detail at once. Tapping a row toggles only
 * that row, then scrolls so the opened row comes into view.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrino.calrec.R;
import com.ixrino.calrec.util.Utils;

public class ProFeaturesActivity extends Activity {
	
	private Button buttonLater;
	private Button buttonGoPro;
	ScrollView featuresScroll;
	LinearLayout layoutFeatures;
	private CheckBox checkShowAll;
	private String LOG_TAG = "ProFeaturesActivity";
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, which window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_features);
		
		buttonLater = (Button)findViewById(R.id.buttonProLater);
		buttonGoPro = (Button)findViewById(R.id.buttonGoPro);
		featuresScroll = (ScrollView)findViewById(R.id.scrollFeatures);
		checkShowAll = (CheckBox)findViewById(R.id.checkShowAll);
		
		// A missing or empty price leaves the label as it is; e.g. a stored price of 1.99 turns
		// label X into "X (1.99)".
		String proPrice = Settings.getStringPref("PRICE_PRO", null, this);
		if (!TextUtils.isEmpty(proPrice)) {
			buttonGoPro.setText(buttonGoPro.getText() + " (" + proPrice + ")");
		}
				
		buttonLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buttonGoPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes first, then Utils starts the purchase using the base context.
				finish();
				Utils.purchaseProDirectly(getBaseContext());
			}
		});
		
		checkShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showAllDetails(isChecked);
			}
		});
		
		layoutFeatures = (LinearLayout)findViewById(R.id.layoutFeatures);
		// Rows are added in this order; the last one passes detail id 0, so it has no detail text
		// and its arrow is hidden.
		layoutFeatures.addView(createView(R.drawable.pro_features_button, R.string.pro_record_button, R.string.pro_record_button_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_share, R.string.pro_share, R.string.pro_share_details));
		layoutFeatures.addView(createView(R.drawable.menu_archive, R.string.pro_archive, R.string.pro_archive_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_all_calls, R.string.pro_all_calls, R.string.pro_all_calls_details));
		layoutFeatures.addView(createView(R.drawable.locked_lock, R.string.pro_pin, R.string.pro_pin_detail));
		layoutFeatures.addView(createView(R.drawable.menu_export, R.string.pro_export, R.string.pro_export_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_colors, R.string.pro_colors, R.string.pro_colors_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_edit, R.string.pro_text_note, R.string.pro_text_note_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_widget_audio, R.string.pro_widget_audio_note, R.string.pro_widget_audio_note_details));
		layoutFeatures.addView(createView(R.drawable.filter, R.string.pro_filter, R.string.pro_filter_details));
		layoutFeatures.addView(createView(R.drawable.pro_features_unlimited, R.string.pro_unlimited_records, R.string.pro_unlimited_records_details));
		layoutFeatures.addView(createView(android.R.drawable.ic_input_add, R.string.pro_more, 0));
		
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Shows all features details or hides them.
	 * @param showAll - true to show the details, false to hide them
	 */
	private void showAllDetails(boolean showAll) {
		// Only rows whose detail text is non-empty change visibility, so the row without a detail
		// stays hidden; every row's arrow icon is switched.
		for (int i = 0; i < layoutFeatures.getChildCount(); i++) {
			if (!TextUtils.isEmpty(((TextView)layoutFeatures.getChildAt(i).findViewById(R.id.text_detail)).getText()))
				layoutFeatures.getChildAt(i).findViewById(R.id.text_detail).setVisibility(showAll ? View.VISIBLE : View.GONE);
			((ImageView)layoutFeatures.getChildAt(i).findViewById(R.id.imgButtonDetails)).setImageResource(showAll ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
		}
	}

	/**
	 * Creates a Feature view with an icon, title and details object.
	 * @param iconId - id of the icon file used
	 * @param textId - id of the title string
	 * @param detailId - id of the detail string
	 * @return returns a View object
	 */
	private View createView(int iconId, int textId, int detailId) {
		// Inflated without a parent; the caller adds the returned view to layoutFeatures.
		View view = getLayoutInflater().inflate(R.layout.item_pro_feature, null);
		((ImageView)view.findViewById(R.id.image_icon)).setImageResource(iconId);
		final TextView textTitle = (TextView)view.findViewById(R.id.text_title);
		final TextView textDetail = (TextView)view.findViewById(R.id.text_detail);
		final ImageButton buttonDetail = (ImageButton)view.findViewById(R.id.imgButtonDetails);
		
		// A detail id of 0 means the row has no detail, so its text view is hidden.
		if (detailId > 0) {
			textDetail.setText(detailId);
		}else{
			textDetail.setVisibility(View.GONE);
		}
		textTitle.setText(textId);
	
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the detail, and the arrow points up while the detail is shown.
				textDetail.setVisibility(textDetail.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				buttonDetail.setImageResource(textDetail.getVisibility() == View.VISIBLE ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
				
				// Posted so that it runs after the layout pass, when the bottoms reflect the new
				// visibility.
				featuresScroll.post(new Runnable() {
					@Override
					public void run() {
						// The row's bottom is turned into a fraction of the feature list's bottom
						// and scaled to the scroll view height. E.g. a bottom of 600 in a 1200
						// list gives 0.5, and a height of 800 gives 400.
						int higherParentBottom = ((View)textDetail.getParent().getParent()).getBottom();
						float percents = (float) higherParentBottom/layoutFeatures.getBottom();
						int scrollTo = Math.round((featuresScroll.getHeight())*percents);
						Log.d(LOG_TAG, "textDetail bottom:" + textDetail.getBottom()+ ", parent bottom " + ((View)textDetail.getParent().getParent()).getBottom() + ", lower parent bottom: " + ((View)textDetail.getParent()).getBottom());
						// Scrolls only when the row's bottom lies below the scroll view's bottom,
						// to the scaled offset plus the row's height.
						if (higherParentBottom  > featuresScroll.getBottom())
							featuresScroll.scrollTo(0, scrollTo+(((View)textDetail.getParent().getParent()).getHeight()));
					}
				});
				
			}
		};
		
		
		// Only rows with a detail respond to taps; for the others the arrow is INVISIBLE rather
		// than GONE, so it still takes up its space in the row.
		if (detailId > 0) {
			textDetail.setOnClickListener(clickListener);
			textTitle.setOnClickListener(clickListener);
			buttonDetail.setOnClickListener(clickListener);
		}else{
			buttonDetail.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
