/*
 * Widget that starts and stops manual audio recording by broadcasting RECORDING_REQUEST with a
 * start or stop extra. It redraws when RECORDING_STATE_CHANGE reports the new state. If the widget
 * stopped the recording, the next NEW_RECORDING_CREATED opens MainActivity with that recording.
 * Without the unlocker, a tap sends DISABLED, which only shows a toast.
 */
package com.ixrino.calrec.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.Utils;

public class RecordingSwitchWidget extends AppWidgetProvider {
	public static final String ACTION_SWITCH = "com.ixrino.calrec.widget.RecordingSwitchWidget.SWITCH";
	public static final String ACTION_DISABLE = "com.ixrino.calrec.widget.RecordingSwitchWidget.DISABLE";
	
	private static final String LOG_TAG = "RecSwitchWidget";
	/**
	 * Static, so it survives between broadcasts while the process lives. A widget stop sets it,
	 * and the next NEW_RECORDING_CREATED clears it, whatever caused that recording.
	 */
	private static boolean recordingStoppedByWidget = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidgets(appWidgetManager, context, appWidgetIds, RecordService.isRecordingAudio());
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	private void updateWidgets (AppWidgetManager manager, Context context, 
			int[] appWidgetIds, boolean switchOn) {
		updateWidgets(manager, context, appWidgetIds, switchOn, Utils.isProVersion(context));
	}
	
	/**
	 * Rebuilds the whole view set and pushes it to the given ids. switchOn picks the on or off
	 * image and shows the recording flipper. The service balloon is shown only when enable is
	 * true.
	 */
	public void updateWidgets (AppWidgetManager manager, Context context, 
			int[] appWidgetIds, boolean switchOn, boolean enable) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_rec_switch);
		
		if (enable) {
			// pro
			rv.setImageViewResource(R.id.imgButtonWRecSwitch, switchOn ? 
					R.drawable.widget_rec_switch_on : R.drawable.widget_rec_switch_off);
		}
		else {
			// not pro
			rv.setImageViewResource(R.id.imgButtonWRecSwitch, R.drawable.widget_unlocker);
		}
		// recording state
		rv.setViewVisibility(R.id.flipperWRecSwitch, 
				(switchOn ? View.VISIBLE : View.GONE));
		
		// unlocker missing
		rv.setViewVisibility(R.id.textWRecUnlockerMissing, enable ? View.GONE : View.VISIBLE);
		
		// service state
    	rv.setViewVisibility(R.id.imgWRecServiceState, enable ? View.VISIBLE : View.GONE);
    	rv.setImageViewResource(R.id.imgWRecServiceState, 
    			(RecordService.isRunning() ? 
    					R.drawable.baloon_green : R.drawable.baloon_red));
		
		final Intent i = new Intent(context, getClass());
		// All three click targets share one PendingIntent. It carries ACTION_SWITCH when enabled
		// and DISABLED otherwise.
		i.setAction(enable ? ACTION_SWITCH: "DISABLED");
		rv.setOnClickPendingIntent(R.id.imgButtonWRecSwitch, 
				PendingIntent.getBroadcast(context, 0, i, 0));
		rv.setOnClickPendingIntent(R.id.imgFlipperWRecOff, 
				PendingIntent.getBroadcast(context, 0, i, 0));
		rv.setOnClickPendingIntent(R.id.imgFlipperWRecOn, 
				PendingIntent.getBroadcast(context, 0, i, 0));
		
		manager.updateAppWidget(appWidgetIds, rv);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// All ids of this provider are looked up first, so state changes redraw every instance.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, RecordingSwitchWidget.class);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		if (intent.getAction().equals(ACTION_SWITCH)){
			if (RecordService.isRunning()) {
				// The direction of the switch comes from the service's current state, not from the
				// image that is shown.
				boolean turnRecordingOn = !RecordService.isRecordingAudio();
				if (turnRecordingOn) {
					Intent recIntent = new Intent(Actions.RECORDING_REQUEST);
					recIntent.putExtra(Extras.AUDIOREC_START, true);
					context.sendBroadcast(recIntent);
				}
				else {
					recordingStoppedByWidget = true;
					Intent recIntent = new Intent(Actions.RECORDING_REQUEST);
					recIntent.putExtra(Extras.AUDIOREC_STOP, true);
					context.sendBroadcast(recIntent);
				}
			}
			else {
				// start service, then retry the switch
				context.startService(new Intent(context, RecordService.class));
				Toast.makeText(context, context.getString(R.string.text_toast_widget_service_started), 
						Toast.LENGTH_LONG).show();
				
				// After 2000 ms the same intent is handled again. While the service is not
				// running, this repeats with another start and toast.
				CountDownTimer waitABitTimer = new CountDownTimer(2000, 2000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						// no-op
					}
					
					@Override
					public void onFinish() {
						onReceive(context, intent);
					}
				};
				waitABitTimer.start();
			}
		}
		else if (intent.getAction().equals(Actions.RECORDING_STATE_CHANGE)) {
			// A state other than started or stopped leaves the widgets unchanged.
			if (intent.hasExtra(Extras.RECORDING_STATE)) {
				if (intent.getStringExtra(Extras.RECORDING_STATE).equals(Extras.RECORDING_AUDIO_STATE_STARTED)) {
					updateWidgets(manager, context, appWidgetIds, true);
				}
				else if (intent.getStringExtra(Extras.RECORDING_STATE).equals(Extras.RECORDING_AUDIO_STATE_STOPPED)) {
					updateWidgets(manager, context, appWidgetIds, false);	
				}
			}
		}
		else if (intent.getAction().equals(Actions.NEW_RECORDING_CREATED)) {
			// Only the first recording after a widget stop opens MainActivity.
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
			if (recordingStoppedByWidget) {
				Intent main = new Intent(Actions.NEW_WIDGET_AUDIO_RECORD);
				main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				main.setClass(context, MainActivity.class);
				if (intent.hasExtra(Extras.RECORDING)) {
					main.putExtra(Extras.RECORDING, 
							intent.getSerializableExtra(Extras.RECORDING));
				}	
				context.startActivity(main);
			}
			recordingStoppedByWidget = false;
		}
		else if (intent.getAction().equals("DISABLED")) {
			Toast.makeText(context, context.getString(R.string.text_widget_no_unlocker),
					Toast.LENGTH_SHORT).show();
		}
		// Every action, handled here or not, also goes to AppWidgetProvider, which handles its own
		// widget actions, such as dispatching updates to onUpdate.
		super.onReceive(context, intent);
	}
}
