/*
 * Shows a draggable floating logo over other apps while this service runs, and turns a short tap
 * on it into a start request for RecordService. onCreate adds the image to the WindowManager at
 * the saved position and attaches a touch listener. The listener either moves the overlay or fires
 * the tap, and it saves the new position after a drag. A registered receiver stops the service on
 * recording state change broadcasts, and onDestroy then unregisters it and removes the overlay.
 */
package com.ixrino.calrec.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.listener.IntentReceiver;

public class RecordButtonService extends Service implements IntentReceiver.OnIntentReceiver {
    private static final String LOG_TAG = RecordButtonService.class.getName() ;
    private WindowManager windowManager;
    private ImageView logoImage;
    private IntentReceiver recordingStateReceiver;

    /**
     * Returns no binder, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate!");
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        recordingStateReceiver = new IntentReceiver(this);
        // Registered here and unregistered in onDestroy; each recording state change broadcast
        // reaches onReceiveIntent.
        registerReceiver(recordingStateReceiver, new IntentFilter(Actions.RECORDING_STATE_CHANGE));

        logoImage = new ImageView(this);
        logoImage.setImageResource(R.drawable.calrec_logo);

        // TYPE_PHONE lets the view float above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Positions are stored as floats and truncated to whole pixels, counted from the top-left
        // corner set by the gravity above; with nothing saved the button sits at (0, 100).
        params.x = (int) Settings.getFloatPref("REC_BUTTON_X", 0, getBaseContext());
        params.y = (int) Settings.getFloatPref("REC_BUTTON_Y", 100, getBaseContext());

        windowManager.addView(logoImage, params);

        logoImage.setOnTouchListener(new View.OnTouchListener(){

            // A press counts as a tap unless a move event arrives more than this many milliseconds
            // after the press.
            private static final int CLICK_MILIS = 150;
            private int     initialX, initialY;
            private float   initialTouchX, initialTouchY;
            private boolean onClick;
            private long    lastActionDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = true;

                switch(event.getAction()){

                    case MotionEvent.ACTION_DOWN:
                        logoImage.setImageResource(R.drawable.calrec_logo_pressed);
                        // Remembers where the window and the finger started, so each move applies
                        // the finger's total travel to the original window position.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        debugLog("MotionEvent.ACTION_DOWN, onClick = true");

                        onClick = true;

                        lastActionDown = System.currentTimeMillis();

                        break;
                    case MotionEvent.ACTION_UP:
                        logoImage.setImageResource(R.drawable.calrec_logo);

                        debugLog("MotionEvent.ACTION_UP, onClick: " + onClick);

                        // A tap sends the record request; after a drag only the final position is
                        // persisted, and the next onCreate restores it.
                        if (onClick) {
                            debugLog("clicked");

                            Intent intent = new Intent(getBaseContext(), RecordService.class);
                            intent.setAction(RecordService.ACTION_RECORD_FROM_STATUSBAR);
                            startService(intent);


                        } else {
                            Settings.setFloatPref("REC_BUTTON_X", params.x, getBaseContext());
                            Settings.setFloatPref("REC_BUTTON_Y", params.y, getBaseContext());

                        }

                        break;
                    case MotionEvent.ACTION_MOVE:

                        debugLog("MotionEvent.ACTION_MOVE");

                        // Example: window at x 0 and finger down at raw x 50; with the finger now
                        // at 80 the window moves to x = 0 + 30 = 30.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(logoImage, params);

                        // A move within the first 150 ms keeps the tap alive, so jitter right
                        // after the press still counts as a tap; a move at 200 ms turns it into a
                        // drag.
                        if ((System.currentTimeMillis() - lastActionDown) > CLICK_MILIS) {
                            onClick = false;

                        }

                        break;
                    default:
                        // Returning false for other actions, such as cancel, leaves them unhandled
                        // by this listener.
                        ret = false;
                }

                return ret;
            }
        });

        logoImage.setClickable(true);
        logoImage.setEnabled(true);
        logoImage.setFocusableInTouchMode(true);

    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy!");

        // Pairs with the registration in onCreate; the overlay is removed afterwards, so the logo
        // leaves the screen when the service ends.
        unregisterReceiver(recordingStateReceiver);

        super.onDestroy();
        if (logoImage != null) {
            windowManager.removeView(logoImage);
        }
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        debugLog("onReceiveIntent");
        if (intent != null && intent.getAction() != null) {
            debugLog("action:" + intent.getAction());
            // Any state change broadcast carrying the state extra stops the service; the started
            // state only adds a log line.
            if (intent.getAction().equals(Actions.RECORDING_STATE_CHANGE)
                    && intent.hasExtra(Extras.RECORDING_STATE)) {

                if (intent.getStringExtra(Extras.RECORDING_STATE).equals(Extras.RECORDING_CALL_STATE_STARTED)) {
                    debugLog("stopping self");
                }

                stopSelf();

            }
        }
    }

    /**
     * Logs only when C.debugMode is true.
     */
    private void debugLog(String log) {
        if (C.debugMode) {
            Log.d(LOG_TAG, log);
        }
    }

}
