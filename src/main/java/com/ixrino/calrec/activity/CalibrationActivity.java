/*
 * Guides the user through calibrating shake detection, showing a 72-frame animation of the gesture
 * first. One button drives a small state machine: each run creates a new ShakeListener, starts it
 * with a 7 s timeout and fills a progress bar with a CountDownTimer. The listener calls back
 * onShakeDetected to vibrate briefly and onCalibrationFinished with the measured amplitude and a
 * result. Amplitudes from successful runs pile up in calibrationValues; after two successes the
 * finish button hands them all to the last listener and counts the success. After a failure,
 * sensitivity and amplitude spinners appear and write their choices straight to preferences. The
 * activity finishes itself whenever it is paused or stopped.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.CalibrationResult;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.listener.ShakeListener;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CalibrationActivity extends Activity implements ShakeListener.Calibration {

    public static final String ACTION_WELCOME = "ACTION_WELCOME";
    public static final String ACTION_CALIBRATE = "ACTION_CALIBRATE";
    private static final String LOG_TAG = "com.ixrino.calrec.activity.CalibrationActivity";
    private ViewFlipper flipper;
    private Button buttonCalibrate;
    private ShakeListener shakeListener;
    private Vibrator vibe;
    private TextView text;
    private ProgressBar progressBar;
    /**
     * Used as the listener timeout, the timer length and the progress bar maximum, so progress is
     * measured in milliseconds.
     */
    private static final int CALIBRATION_TIMEOUT = 7000;
    /**
     * Start at once and vibrate for 300 ms; it is passed with repeat index -1, so it plays once.
     */
    private long[] VIBE_SUCCESS = { 0, 300 };
    private static final int STATE_WELCOME = 1;
    private static final int STATE_PREPARE = 2;
    private static final int STATE_FIRST_SUCCESS = 3;
    private static final int STATE_SUCCESS = 4;
    private static final int STATE_FAILED = 5;
    /**
     * Mirrors the last value passed to setUIState, and the button handler dispatches on it.
     */
    private int state = STATE_WELCOME;
    private int successCount = 0;
    private CountDownTimer finishTimer;
    private TextView textInfo;
    private int failCount = 0;
    private TextView textTitle;
    private Spinner sensitivitySpinner;
    /**
     * Holds one amplitude per successful run, in order; it is never cleared while the activity
     * lives.
     */
    private List<Float> calibrationValues = new ArrayList<>();
    private Spinner ampSpinner;
    /**
     * Holds the latest run's result, which the STATE_FAILED branch of setUIState reads to build
     * its text.
     */
    private CalibrationResult calibrationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calibration);

        // Resets the stored amplitude to the default before setUiContent computes the amplitude
        // spinner's index, so the spinner starts from 22 and not from an earlier choice.
        Settings.setFloatPref(C.PrefKey.SHAKE_AMPLITUDE, C.DefValue.SHAKE_AMPLITUDE, this);

        // Must run before setUIState, which uses the views bound here.
        setUiContent();

        // welcome is shown only for first-time users
        String action = getIntent().getAction();
        boolean firstStart = false;
        // A null action counts as not first start, so the screen opens in the prepare state.
        if (action != null) {
            firstStart = action.equals(ACTION_WELCOME);
        }

        // setUIState has no STATE_WELCOME branch, so the welcome screen is the layout as inflated.
        // The state is still recorded, so the first click goes to startCalibration.
        setUIState(firstStart ? STATE_WELCOME : STATE_PREPARE);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        // Stops and empties the 72-frame animation. Because the activity then finishes, leaving
        // the screen abandons any calibration in progress.
        if (flipper != null) {
            flipper.stopFlipping();
            flipper.removeAllViews();
            flipper.destroyDrawingCache();
            flipper.invalidate();
        }
        super.onPause();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also finishes on stop, so the activity is never kept in the background.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setUiContent() {

        buttonCalibrate = (Button) findViewById(R.id.button_feature_next);

        textTitle = (TextView) findViewById(R.id.textTitle);
        text = (TextView) findViewById(R.id.textContent);
        textInfo = (TextView) findViewById(R.id.textInfo);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_calibration);

        sensitivitySpinner = (Spinner) findViewById(R.id.spinnerSensitivity);

        flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        buttonCalibrate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The welcome state only advances to the prepare screen. The prepare,
                // first-success and failed states start another run, and the success state saves
                // the results and closes.
                switch (state) {
                case STATE_WELCOME:
                    startCalibration();
                    break;
                case STATE_PREPARE:
                    calibration();
                    break;
                case STATE_FIRST_SUCCESS:
                    calibration();
                    break;
                case STATE_SUCCESS:
                    success();
                    break;
                case STATE_FAILED:
                    calibration();
                    break;
                default:
                    break;
                }

            }
        });

        progressBar.setMax(CALIBRATION_TIMEOUT);

        // Ticks every 100 ms to move the progress bar.
        finishTimer = new CountDownTimer(CALIBRATION_TIMEOUT, 100) {

            int prog = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is the elapsed time: with 4200 ms remaining, 7000 - 4200 = 2800.
                prog = CALIBRATION_TIMEOUT - Integer.valueOf("" + millisUntilFinished);
                progressBar.setProgress(prog);
            }

            @Override
            public void onFinish() {
                // Fills the bar at the end, since the last tick may land short of the maximum.
                progressBar.setProgress(CALIBRATION_TIMEOUT);
            }
        };

        // prepare animation
        for (int i = 0; i < 72; i++) {
            ImageView img = new ImageView(this);
            // Frame names are zero-padded to two digits: i=7 gives "triple_shake_07" and i=42
            // gives "triple_shake_42", covering 00 to 71.
            img.setImageResource(getResources().getIdentifier("triple_shake_" + (i < 10 ? "0" : "") + i, "drawable",
                    getPackageName()));
            flipper.addView(img);
        }
        flipper.setAutoStart(true);

        // sensitivity

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Maps the spinner position to the matching entry of shakeSensitivityValues and
                // stores that string.
                String value = Settings.getListPreferenceValue(R.array.shakeSensitivityValues, position,
                        getBaseContext());
                Settings.setStringPref(C.PrefKey.SHAKE_SENSITIVITY, value, getBaseContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Starts the spinner on the entry that matches the stored sensitivity.
        int sensSelection = Settings.getCurrentListPreferenceIdx(R.array.shakeSensitivityValues,
                C.PrefKey.SHAKE_SENSITIVITY, this);
        sensitivitySpinner.setSelection(sensSelection);

        // amplitude

        final int ampSelection = Settings.getCurrentFloatListPreferenceIdx(R.array.shakeAmplitudeValues,
                C.PrefKey.SHAKE_AMPLITUDE, C.DefValue.SHAKE_AMPLITUDE, this);
        ampSpinner = (Spinner) findViewById(R.id.spinnerAmplitudes);
        ampSpinner.setSelection(ampSelection);
        ampSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Parses the chosen array entry into a float before storing it, because the
                // amplitude is kept as a float preference.
                Settings.setFloatPref(C.PrefKey.SHAKE_AMPLITUDE, Float.parseFloat(Settings.getListPreferenceValue(
                        R.array.shakeAmplitudeValues, position, getBaseContext())), getBaseContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Only moves to the prepare screen; no listener is created until calibration() runs.
     */
    protected void startCalibration() {
        setUIState(STATE_PREPARE);
    }

    /**
     * Passes every collected amplitude to the listener from the latest run. This state is reached
     * only through onCalibrationFinished, so that listener exists.
     */
    protected void success() {
        shakeListener.setCalibratedAmplitude(calibrationValues);
        Utils.addCount(C.PrefKey.STATS_CALIBRATIONS_SUCCESS_CT, getBaseContext());
        finish();
    }

    protected void calibration() {
        // The vibrator is obtained here, and both listener callbacks rely on it having been set.
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Each run gets a new listener on the application context, registered for callbacks to
        // this activity.
        shakeListener = new ShakeListener(getApplicationContext());
        shakeListener.setOnCalibrationFinishListener(this);

        try {
            shakeListener.startCalibration(CALIBRATION_TIMEOUT);
        } catch (ServiceException e) {
            Log.e(LOG_TAG, "Exception while calibrating:" + e.getMessage());
            e.printStackTrace();
            // On failure the run is abandoned before the button is disabled or the timer started,
            // so the state is unchanged and the user can press again.
            return;
        }

        // Disabled for the length of a run and re-enabled in onCalibrationFinished.
        buttonCalibrate.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        textInfo.setVisibility(View.GONE);

        finishTimer.start();
    }

    @Override
    public void onCalibrationFinished(float calibratedAmplitude, CalibrationResult result) {
        calibrationResult = result;

        if (result.isSuccess()) {
            successCount++;
            vibe.vibrate(VIBE_SUCCESS, -1);

            calibrationValues.add(calibratedAmplitude);

            // The first success asks for another run, and any later success offers finish. For
            // example, success, fail, success gives FIRST_SUCCESS, FAILED, SUCCESS with two stored
            // values.
            if (successCount == 1) {
                setUIState(STATE_FIRST_SUCCESS);
            } else {
                setUIState(STATE_SUCCESS);
            }
        } else {
            failCount++;
            setUIState(STATE_FAILED);
        }

        buttonCalibrate.setEnabled(true);

        // Stops the timer in case the listener finished before 7 s, and resets the bar for the
        // next run.
        finishTimer.cancel();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The field is assigned last, after the views are updated, so the next click dispatches on the
     * new state.
     */
    private void setUIState(int state) {

        switch (state) {
        case STATE_PREPARE:
            textTitle.setText(getString(R.string.title_calib_state_prepare));
            flipper.setVisibility(View.VISIBLE);
            text.setText(R.string.text_calib_prepare);
            textInfo.setVisibility(View.VISIBLE);
            textInfo.setText(R.string.text_calib_prepare_explanation);
            buttonCalibrate.setText(R.string.button_calib_start_now);
            break;

        case STATE_FIRST_SUCCESS:
            textTitle.setText(R.string.title_calib_state_first_success);
            flipper.setVisibility(View.GONE);
            text.setText(getString(R.string.text_calib_first_success));
            textInfo.setVisibility(View.GONE);
            buttonCalibrate.setText(R.string.button_calib_start_now);
            sensitivitySpinner.setVisibility(View.GONE);
            ampSpinner.setVisibility(View.GONE);
            break;

        case STATE_SUCCESS:
            textTitle.setText(R.string.title_calib_state_success);
            flipper.setVisibility(View.GONE);
            text.setText(getString(R.string.text_calib_success));
            textInfo.setVisibility(View.GONE);
            buttonCalibrate.setText(R.string.button_calib_finish);
            progressBar.setVisibility(View.GONE);
            sensitivitySpinner.setVisibility(View.GONE);
            ampSpinner.setVisibility(View.GONE);
            break;

        case STATE_FAILED:
            textTitle.setText(R.string.title_calib_state_fail);
            flipper.setVisibility(View.GONE);
            // Starts from the result's speed and power text, then appends the failure hint and
            // shows the spinners so the user can adjust settings before retrying.
            text.setText(calibrationResult.getSpeedAndPowerText(this));
            textInfo.setVisibility(View.GONE);
            buttonCalibrate.setText(R.string.button_calib_start_now);
            progressBar.setVisibility(View.GONE);

            if (failCount > 0) {
                text.setText(text.getText() + getString(R.string.text_calib_fail));
                sensitivitySpinner.setVisibility(View.VISIBLE);
                ampSpinner.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }

        this.state = state;
    }

    @Override
    public void onShakeDetected() {
        // A short 70 ms pulse as feedback for each shake the listener detects.
        vibe.vibrate(70);
    }
}
