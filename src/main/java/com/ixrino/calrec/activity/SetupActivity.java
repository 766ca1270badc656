/*
 * Plays a timed intro sequence and then leaves the screen. onResume measures the display, starts
 * the four text animations with staggered offsets and records the setup-finished preference. The
 * end listener of the fourth text starts the logo animation. The logo's end listener waits 500 ms,
 * re-anchors the logo through its layout margin and starts the shake, whose end listener waits one
 * more second before navigating and finishing. Every animation builder reads the display height
 * from onResume, so it must be measured before setAnimations runs.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;

/**
 * Intro screen. Four texts drop in one after another, then the logo drops, bounces and shakes.
 * Afterwards the screen opens MainActivity (when EXTRA_FIRST_RUN is true) and closes itself.
 */
public class SetupActivity extends Activity {

	/**
	 * Read only when the sequence ends; a missing or false value just finishes the screen.
	 */
	public static final String EXTRA_FIRST_RUN = "EXTRA_FIRST_RUN";
	
	private static final String LOG_TAG = "SetupActivity"; 
	
	private TextView textIntro1;
	private TextView textIntro2;
	private TextView textIntro3;
	private TextView textIntro4;
	private ImageView imageLogo;
	private int mDisplayWidth;
	/**
	 * Refreshed on every resume before the animations are built; the height decides where texts
	 * and logo land.
	 */
	private int mDisplayHeight;
	private int mLogoHeight;
	private Vibrator mVibrator; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);		
		setUIElements();
		setUIActions();
		// The vibrator is only used from animation end callbacks, which run after onResume, so
		// getting it here is early enough.
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void setUIActions() {
		
	}

	@Override
	protected void onResume() {		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayHeight = metrics.heightPixels;
		mDisplayWidth = metrics.widthPixels;
		
		debugLog("display height:" + mDisplayHeight);
		debugLog("display width:" + mDisplayWidth);
		// Because this runs on every resume, coming back to the screen restarts the whole sequence
		// and rewrites the preference.
		setAnimations();
		setSetupFinished();
		super.onResume();
	}

	private void setUIElements() {
		textIntro1 = (TextView)findViewById(R.id.textIntro1);
		textIntro2 = (TextView)findViewById(R.id.textIntro2);
		textIntro3 = (TextView)findViewById(R.id.textIntro3);
		textIntro4 = (TextView)findViewById(R.id.textIntro4);
		imageLogo = (ImageView)findViewById(R.id.imageIntro);
	}
	
	private void setAnimations()
	{		
		textIntro1.startAnimation(getIntroTextAnimation(1));
		textIntro2.startAnimation(getIntroTextAnimation(2));
		textIntro3.startAnimation(getIntroTextAnimation(3));
		textIntro4.startAnimation(getIntroTextAnimation(4));

		textIntro1.setVisibility(View.VISIBLE);
		textIntro2.setVisibility(View.VISIBLE);
		textIntro3.setVisibility(View.VISIBLE);
		textIntro4.setVisibility(View.VISIBLE);		
	}

	private Animation getIntroTextAnimation(final int introTextNumber) {
	
		float fromX = 0f;
		float fromY = -100f;
		// Landing point in pixels below the text's layout position; the division is done on ints
		// first, so a 1920 px tall display gives 960.
		float yBase = mDisplayHeight / 2; 		
		float bounceFactor = 0.3f;
		long bounceMilis = 100;
		long fallAnimationMilis = 350; //moving time from top to bottom
		final float fallAcceleration = 1.5f;
		
		debugLog("yBase =" + yBase);
		debugLog("fromX = " + fromX);
		debugLog("fromY = " + fromY);
		
		//each intro text should start falling 700 milis later
		int timeOffset = (introTextNumber - 1) * 700;
		debugLog("time offset:" + timeOffset);
		
		// With false, each child keeps its own interpolator. The up and down bounces move by the
		// same fraction of the view height in opposite directions, so they cancel and the text
		// settles at yBase.
		AnimationSet animationSet = new AnimationSet(false);
		// Start height grows with the text number: -100 + n * -100 gives -200 px for text 1 and
		// -500 px for text 4, so later texts fall from higher up.
		Animation fallAnimation = getFallAnimation(fallAcceleration, ( fromY + introTextNumber*fromY) , yBase, fallAnimationMilis, timeOffset);
		// The bounce starts exactly when the fall ends: for text 4 the fall runs from 2100 to 2450
		// ms, the bounce up to 2550 ms and the bounce down to 2650 ms.
		Animation bounceUpAnimation = getBounceAnimation(bounceFactor, timeOffset + fallAnimationMilis, bounceMilis, true);
		Animation bounceDownAnimation = getBounceAnimation(bounceFactor, timeOffset + fallAnimationMilis + bounceMilis, bounceMilis, false);
		
		animationSet.addAnimation(fallAnimation);
		animationSet.addAnimation(bounceUpAnimation);
		animationSet.addAnimation(bounceDownAnimation);
		// Keeps the final transform so the text stays where it landed instead of snapping back to
		// its layout position.
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Vibration length grows with the text number: 40, 50, 60 and 70 ms.
				mVibrator.vibrate(30 + introTextNumber * 10);
				
				// Text 4 has the largest offset, so its end comes last of the four and is the cue
				// for the logo.
				if(introTextNumber == 4) {
					imageLogo.setVisibility(View.VISIBLE);
					imageLogo.startAnimation(getLogoAnimation());
				}
			}

		});

		return animationSet;
	}
	
	private Animation getBounceAnimation(float bounceFactor, long startOffset, long bounceDuration, boolean up) {
		// The Y delta is a fraction of the view's own height, so 0.3 moves a 100 px tall view 30
		// px; up uses the negative value.
		TranslateAnimation bounceUpAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, up? -bounceFactor : bounceFactor); 
		bounceUpAnimation.setStartOffset(startOffset);
		bounceUpAnimation.setDuration(bounceDuration);
		bounceUpAnimation.setInterpolator(new AccelerateInterpolator(2.5f));		
		return bounceUpAnimation;
	}
	
	private Animation getFallAnimation(float accelerationFactor, float fromY, float yBase, long duration, long offset) {
		// Y moves in absolute pixels measured from the view's layout position, not from the screen
		// top.
		TranslateAnimation fallAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, fromY,
				Animation.ABSOLUTE, yBase);
		fallAnimation.setDuration(duration);
		fallAnimation.setStartOffset(offset);
		fallAnimation.setInterpolator(new AccelerateInterpolator(accelerationFactor));
		return fallAnimation;
	}
	
	private Animation getLogoAnimation () {
		
		AnimationSet animationSet = new AnimationSet(false);
		Animation logoFallAnimation 
			= getFallAnimation(2.0f, -200, mDisplayHeight/2 - imageLogo.getBottom() - 15, 400, 0);
		
		// Two bounce pairs run back to back from 400 to 800 ms, the second a third as high as the
		// first.
		Animation bounceUp1Animation = getBounceAnimation(0.3f, 400, 100, true);
		Animation bounceDown1Animation = getBounceAnimation(0.3f, 500, 100, false);
		Animation bounceUp2Animation = getBounceAnimation(0.1f, 600, 100, true);
		Animation bounceDown2Animation = getBounceAnimation(0.1f, 700, 100, false);
		
		animationSet.addAnimation(logoFallAnimation);
		animationSet.addAnimation(bounceUp1Animation);
		animationSet.addAnimation(bounceDown1Animation);
		animationSet.addAnimation(bounceUp2Animation);
		animationSet.addAnimation(bounceDown2Animation);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				CountDownTimer ct = new CountDownTimer(500,500) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
					@Override
					public void onFinish() {
						RelativeLayout.LayoutParams params 
							= (RelativeLayout.LayoutParams)imageLogo.getLayoutParams();
						// The logo's bottom is moved to mDisplayHeight/2 - 15, where the fall left
						// it (taking the margin from the parent's top), so it does not jump back
						// when the shake replaces the filled-after set.
						params.topMargin = mDisplayHeight/2 - imageLogo.getHeight() - 15;
						imageLogo.setLayoutParams(params);
						imageLogo.startAnimation(getShakeLogoAnimation());
					}
				};
				ct.start();
			}

		});	
		
		return animationSet;
	}
	
	private Animation getShakeLogoAnimation() {
		TranslateAnimation shakeAnimation = 
				new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -0.05f, 
						Animation.RELATIVE_TO_SELF, 0.05f, 
						Animation.RELATIVE_TO_SELF, 0f, 
						Animation.RELATIVE_TO_SELF, 0f);
		shakeAnimation.setDuration(100);
		shakeAnimation.setStartOffset(10);
		shakeAnimation.setRepeatCount(3);
	
		// With true, the set's accelerating interpolator applies to the shake child.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(shakeAnimation);
		animationSet.setInterpolator(new AccelerateInterpolator(1.5f));
		
		animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// One second after the shake, the screen continues to MainActivity on the first
				// run, and finishes either way.
				CountDownTimer ct = new CountDownTimer(1000, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
					@Override
					public void onFinish() {

						if(getIntent().hasExtra(EXTRA_FIRST_RUN)
								&& getIntent().getBooleanExtra(EXTRA_FIRST_RUN, false))  {
							startActivity(new Intent(getBaseContext(), MainActivity.class));
						}
						finish();
					}
				};
				
				ct.start();
			}
		});

		return animationSet;
	} 	
	
	private void setSetupFinished() {
		// Written when the intro starts, not when it ends, so leaving the screen early still
		// counts setup as finished.
		Settings.setBooleanPref("SETUP_FINISHED", true, this);
	}
	
	private void debugLog(String msg) {
		if(C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
}
