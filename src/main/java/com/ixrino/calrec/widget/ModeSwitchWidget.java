/*
 * Widget that toggles the RECORD_ALL preference. It shows the preference's state, whether the
 * unlocker check passes and whether RecordService is running. A tap broadcasts ACTION_SWITCH back
 * to this provider. If the service is running, onReceive flips the preference; if not, it starts
 * the service and handles the same intent again after two seconds. onUpdate, REFRESH_WIDGETS and a
 * switch all redraw through buildUpdate.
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
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.Utils;

public class ModeSwitchWidget extends AppWidgetProvider{
	private static final String ACTION_SWITCH = "ModeSwitchWidget.ACSWITCH";
	private static final String LOG_TAG = "ModeSwitchWidget";

	private String action;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context, appWidgetManager, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * A null action is dropped without being passed to super.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		action = intent.getAction();
		if (action != null) {
			if (action.equals(ACTION_SWITCH)){
				if (RecordService.isRunning()) {
					boolean switchedOn = Settings.getBooleanPref("RECORD_ALL", false, context);
					boolean newState = !switchedOn;
					// This redraw always passes enabled as true. It runs before the preference is
					// saved, but it receives the new state as an argument.
					updateWidget(context, buildUpdate(context, true, newState));
					Settings.setBooleanPref("RECORD_ALL", newState, context);
				}
				else {
					// start service, then retry the switch
					context.startService(new Intent(context, RecordService.class));
					Toast.makeText(context, context.getString(R.string.text_toast_widget_service_started), 
							Toast.LENGTH_LONG).show();
					
					// After 2000 ms the same intent is handled again. While the service is still
					// not running, this repeats with another start, toast and wait.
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
			else if (action.equals(Actions.REFRESH_WIDGETS)) {
				updateWidget(context, buildUpdate(context, 
						Utils.isProVersion(context), 
						Settings.getBooleanPref("RECORD_ALL", false, context)));
			}
			else {
				super.onReceive(context, intent);
			}
		}
	}
	
	/**
	 * Replaces the views of every instance of this provider.
	 */
	private void updateWidget(Context context, RemoteViews updateViews) {
		// Update all instances of this widget
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget =
				new ComponentName(context, ModeSwitchWidget.class);
		widgetManager.updateAppWidget(thisWidget, updateViews);
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		boolean inRecordAllMode = Settings.getBooleanPref("RECORD_ALL", false, context);
		
    	RemoteViews views = buildUpdate(context, Utils.isProVersion(context), inRecordAllMode);
    	appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	/**
	 * The click intent uses request code 0 and no flags, so each build yields the same
	 * PendingIntent. When enabled is false, the button shows the unlocker image and the
	 * missing-unlocker text appears. The service balloon shows isRunning as it is at build time.
	 */
	private RemoteViews buildUpdate(Context context, boolean enabled, boolean switchOn) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mode_switch);
		Intent switchIntent = new Intent(context, getClass());
    	switchIntent.setAction(ACTION_SWITCH);
    	views.setOnClickPendingIntent(R.id.imgButtonWModeSwitch, 
    			PendingIntent.getBroadcast(context, 0, switchIntent, 0));
    	//color
    	if (enabled) {
    		views.setImageViewResource(R.id.imgButtonWModeSwitch, 
    			(switchOn ? 
    					R.drawable.switch_rec_all_on : R.drawable.switch_rec_all_off));        	    	
    	}
    	else {
    		views.setImageViewResource(R.id.imgButtonWModeSwitch, R.drawable.widget_unlocker);
    	}
    	
    	// service state
    	views.setViewVisibility(R.id.imgWModeServiceState, View.VISIBLE);
    	views.setImageViewResource(R.id.imgWModeServiceState, 
    			(RecordService.isRunning() ? 
    					R.drawable.baloon_green : R.drawable.baloon_red));
    	
    	// message for no unlocker
    	views.setViewVisibility(R.id.textWModeUnlockerMissing, enabled ? View.GONE : View.VISIBLE);
    	
    	return views;
	}
}
