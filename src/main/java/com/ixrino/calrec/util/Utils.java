/*
 * Static helpers shared across the app: contact lookups that fill a Recording's name and contact
 * id, duration and clock text formatting, dialog builders, store links, and a scheduler that picks
 * at most one tip per call. Methods share state only through Settings preference keys. addAppStart
 * bumps APP_START_COUNT and RATING_APP_START_COUNT and clears LAST_TIP_SHOWED_MILIS. showTip later
 * reads those keys to choose among the what's-new screen, the rating prompt, the unlock tip and
 * the normal tips. Every alert funnels through the eight-argument showSimpleAlertDialog, which
 * gets its builder from getDialogBuilder.
 */
package com.ixrino.calrec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.ProFeaturesActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.activity.WhatsNewActivity;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.service.RecordService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utils {


	/**
	 * Tag for debugLog and the progress-dialog log lines.
	 */
	private static final String LOG_TAG = "Utils";
	/**
	 * Corner radius in pixels, used for both the x and y radius in getRoundedCornerBitmap.
	 */
	private static final float ROUND_PIXELS = 15;

	/**
	 * Parallel to TIP_TEXTS_IDS: the preference key at index i decides whether text i is still
	 * shown. Array order sets priority, because showTip shows only the first key that is still
	 * true. Both arrays must keep the same length.
	 */
	private static final String[] TIP_KEYS = { "SHOW_TIP_MENU", "SHOW_TIP_AUDIO_NOTES" };
	private static final int[] TIP_TEXTS_IDS = { R.string.text_tip_menu,
			R.string.text_tip_audio_notes };

	/**
	 * Created on the first getInstance call; every other member of the class is static.
	 */
	private static Utils utils;

	/**
	 * All four are long, so products such as days * DAY_MILIS are computed in long arithmetic;
	 * DAY_MILIS is 86,400,000.
	 */
	private static final long SECOND_MILIS = 1000;
	private static final long MINUTE_MILIS = 60 * SECOND_MILIS;
	private static final long HOUR_MILIS = 60 * MINUTE_MILIS;
	private static final long DAY_MILIS = 24 * HOUR_MILIS;

	public static Utils getInstance() {
		if (utils == null) {
			utils = new Utils();
		}
		return utils;
	}

	/**
	 * Get contact name for {@code number}.
	 * @param context
	 * @param number
	 * @return
	 */
	public static String getContactName(Context context, String number) {
		// define the columns I want the query to return
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };
		// Stays empty when the number is null or empty, or when no contact matches.
		String contactName = "";
		// encode the phone number and build the filter URI
		if (number != null && !number.isEmpty()) {
			// PhoneLookup matches the number against the numbers stored in contacts; Uri.encode
			// keeps characters such as + or # inside the single path segment.
			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			// query time
			Cursor c = context.getContentResolver().query(contactUri,
					projection, null, null, null);
			// Only the first matching row is used when several contacts share the number.
			if (c.moveToFirst()) {
				// Get values from contacts database:
				String id = c.getString(c
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				contactName = c
						.getString(c
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(id));
				InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
						uri);
				if (photo != null) {
					try {
						photo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when a number was given, since the cursor is created only in that
			// branch.
			c.close();
		}
		// return the found contact name
		return contactName;
	}

	/**
	 * Add name and contact id to {@code recording} object.
	 * @param recording
	 * @param context
	 */
	public static void addContactNameAndId(Recording recording, Context context) {
	      // Three outcomes: on a match, the name (possibly truncated) and contact id are set; with
	      // no match, the number itself becomes the name; with no number, both the number and the
	      // name get the unknown texts.
	      if (recording.getCallerNumber() != null && !recording.getCallerNumber().isEmpty())
	      {
	          // define the columns I want the query to return
	          String[] projection = new String[] {
	                  ContactsContract.PhoneLookup.DISPLAY_NAME, 
	                  ContactsContract.PhoneLookup._ID};

	            // encode the phone number and build the filter URI
	            
	            debugLog( "Looking for number:" + recording.getCallerNumber());
	         Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
	              Uri.encode(recording.getCallerNumber()));

	         // query time
	         Cursor c = context.getContentResolver().query( contactUri, projection, null, null, null);

	         if (c.moveToFirst()) {
	        	 
	        	 // Get values from contacts database:
	             String id = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
	             String name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	             
	             debugLog( "Contact found : " + name );
	             
	             // Names longer than the record_name_max_size resource are cut to their first 23
	             // characters plus the long_recordname_ending text; for example, a 40-character
	             // name becomes 23 characters plus that ending.
	             if (name.length() > context.getResources().getInteger(R.integer.record_name_max_size)) {
	               	 name = name.substring(0, 23) + context.getString(R.string.long_recordname_ending);
	               }
	             recording.setName(name);
	             // The _ID string is parsed to an Integer; getContactPhoto later builds the
	             // contact URI from this id.
	             recording.setContactId(Integer.valueOf(id));
	         } else { 
	           
	             debugLog("Contact Not Found : " + recording.getCallerNumber());
	        	 recording.setName(recording.getCallerNumber().isEmpty() ? context.getString(R.string.text_item_unknown) : recording.getCallerNumber());		             	
	         }               
	         c.close();
	      } else {   
	          // The caller number is replaced with readable text, so later code finds a non-null
	          // number.
	          recording.setCallerNumber(context.getString(R.string.text_item_unknown_number));
	          recording.setName(context.getString(R.string.text_item_unknown));  
	      } 
	}	

	/**
	 * Get contact photo for {@code recording}.
	 * @param recording
	 * @param context
	 * @return
	 */
	public static InputStream getContactPhoto(final Recording recording, final Context context) {
		 // Builds the contact URI from the id stored by addContactNameAndId. The provider returns
		 // null when the contact has no photo. A non-null stream is returned open, and the caller
		 // must close it.
		 InputStream photoIS = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                 ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, recording.getContactId()));
		
          return photoIS;
	}

	public static long getTimeSinceFirstInstall(String appPackageName, Context context) {
		// If the package lookup fails, getFirstInstallTime falls back to the current time, so this
		// returns roughly 0.
		return System.currentTimeMillis() - getFirstInstallTime(appPackageName, context);
	}
	
	public static long getFirstInstallTime(Context context) {
		return getFirstInstallTime(context.getPackageName(), context);
	}

	public static long getFirstInstallTime(String appPackageName, Context context) {
		// Defaults to now, so a package that is not found reads as just installed.
		long installed = new Date().getTime();
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(appPackageName, PackageManager.GET_PERMISSIONS);
			Date first = new Date(packageInfo.firstInstallTime);
			installed = first.getTime();
		} catch (PackageManager.NameNotFoundException e) { }
		return installed;
	}
	
	/**
	 * Increments an int preference and returns the new value; the first call on an absent key
	 * returns 1.
	 */
	public static int addCount(String key, Context context) {
		int currentCount = Settings.getIntPref(key, 0, context);
		currentCount++;
		Settings.setIntPref(key, currentCount, context);
		return currentCount; 
	}
	
	
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu" 
	 * @return The number of cores, or 1 if failed to get result
	 */
	public static int getNumCores(Context context) {
	    // Cached under NUM_CPU_CORES. The -1 default, or any stored value of 0 or less, triggers a
	    // scan, so the directory is normally read once and every later call reads the preference.
	    int cores = Settings.getIntPref("NUM_CPU_CORES", -1, context);
	    if (cores <=0) {
	    	try {
	    		//Get directory containing CPU info
	    		File dir = new File("/sys/devices/system/cpu/");
	    		//Filter to only list the devices we care about
	    		File[] files = dir.listFiles(new FileFilter() {
	    			@Override
					public boolean accept(File pathname) {
	    				//Check if filename is "cpu", followed by a number
	    				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
	    					return true;
	    				}
	    				return false;}});
	    		//Return the number of cores (virtual CPU devices)
	    		cores = files.length;
	    		Settings.setIntPref("NUM_CPU_CORES", cores, context);
	    	} catch(Exception e) {
	    		//Default to return 1 core
	    		cores = 1;
	    		// Any failure lands here, for instance when listFiles returns null because the
	    		// directory cannot be read and files.length then throws. The fallback of 1 is
	    		// cached too, so the scan is not retried.
	    		Settings.setIntPref("NUM_CPU_CORES", cores, context);
	    	}
	    }
	    return cores;
	}
	/**
	 * Get a rounded corner bitmap.
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// Only the mask's alpha matters: with SRC_IN the result takes the source bitmap's colour
		// wherever this opaque shape was drawn.
		final int color = 0xff424242;
		final int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Output is always ARGB_8888, so the cut corners can be transparent whatever the input's
		// config.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(color);
		// Draws the mask: a rounded rectangle covering the whole bitmap.
		canvas.drawRoundRect(rectF, ROUND_PIXELS, ROUND_PIXELS, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, so the area outside the
		// rounded corners stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect serves as source and destination, so the bitmap is copied without scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	
	/**
	 * Uses the full hour unit names and shows the not-available text for an empty result.
	 */
	public static CharSequence getDurationText(Long durationStart, Long durationEnd, boolean realDuration, Context context) {
		return getDurationText(durationStart, durationEnd, realDuration, context, false);
	}
	
	/**
	 * Get duration text between times {@code durationStart} and {@code durationEnd}.
	 * If the duration text is empty, the "not available" text is returned when {@code realDuration} is true, otherwise an empty string.
	 * @param durationStart
	 * @param durationEnd
	 * @param realDuration show "not available" text if there is no duration
	 * @param context
	 * @param shortHour use the short hour unit name
	 * @return
	 */
	public static CharSequence getDurationText(Long durationStart, Long durationEnd, boolean realDuration, Context context, boolean shortHour) {
		StringBuffer duration = new StringBuffer();

		if (durationStart!=null && durationEnd!=null) {
				// Worked example: 3,725,000 ms gives 1 hour (3,600,000), and the remaining 125,000
				// ms gives 2 minutes and 5 seconds.
				long durationMilis = durationEnd - durationStart;
				long dHours = durationMilis/HOUR_MILIS;
				long dMinutes = (durationMilis % HOUR_MILIS)/MINUTE_MILIS;
				// Sub-second remainders are dropped, so a duration under 1000 ms has all three
				// parts at zero and produces no text.
				long dSeconds = ((durationMilis % HOUR_MILIS) % MINUTE_MILIS)/SECOND_MILIS;
					
				// Zero parts are left out entirely. The plural hour name is used only above 1
				// unless shortHour picks the short name. Hour and minute parts end with a space,
				// but the seconds part does not.
				duration.append(dHours != 0 ? dHours + " " + (shortHour ? context.getString(R.string.text_valuename_hour_short) : (dHours > 1 ? context.getString(R.string.text_valuename_hours)
	                    				: context.getString(R.string.text_valuename_hour)) ) + " " : "");
	            duration.append(dMinutes != 0 ? dMinutes + " " + (dMinutes > 1 ? context.getString(R.string.text_valuename_minutes_short)
	            					: context.getString(R.string.text_valuename_minute_short)) + " " : "");
	            duration.append(dSeconds != 0? dSeconds + " " + context.getString(R.string.text_valuename_seconds_short) : "");
	    }

		// An empty buffer, from a null time or all-zero parts, yields the not-available text when
		// realDuration is true, otherwise an empty string.
		return duration.length() > 0 ? duration.toString() : (realDuration ? context.getString(R.string.text_value_not_available) : "");
	}
	
	
	/**
	 * Shows the not-available text for an empty duration, with full hour names.
	 */
	public static CharSequence getDurationText(Long durationStart, Long durationEnd, Context context) {
		return getDurationText(durationStart, durationEnd, true, context);
	}
	
	/**
	 * Like the three-argument form, but the caller picks between short and full hour names.
	 */
	public static CharSequence getDurationText(Long durationStart, Long durationEnd, Context context, boolean shortHours) {
		return getDurationText(durationStart, durationEnd, true, context, shortHours);
	}
	
	public static CharSequence getTimeText(Long rawTime, Context context) {
		// Returned unchanged when rawTime is null.
		String time = context.getString(R.string.text_value_not_available);
		Calendar timeC;
		if (rawTime != null) {
			timeC = Calendar.getInstance();
			timeC.setTimeInMillis(rawTime);
			// 24-hour clock in the default time zone. Minutes are zero-padded and hours are not: 9
			// hours 5 minutes reads "9:05".
			time = timeC.get(Calendar.HOUR_OF_DAY) + ":" + (timeC.get(Calendar.MINUTE) < 10 ? "0" : "") + timeC.get(Calendar.MINUTE);
		}
		
		return time;
	}
	
	public static CharSequence getDateAndTimeText(Long time, Context context) {
		// time must not be null, because setTimeInMillis unboxes it before getTimeText gets to
		// check for null. The result is the day of month, the locale's short month name, a comma,
		// then getTimeText's clock.
		Calendar timeC =Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		timeC.setTimeInMillis(time);  
		return timeC.get(Calendar.DAY_OF_MONTH) + " " + timeC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
						+ ", " + getTimeText(time, context); 
	}
	 public static void showErrorNotification(Context context, String message) {
	    	// A single positive button with a null listener, so pressing it only dismisses the
	    	// dialog.
	    	AlertDialog.Builder builder = getDialogBuilder(context);
	    	builder.setTitle(context.getString(R.string.title_dialog_error))
	    		   .setMessage(message)
	    		   .setPositiveButton(context.getString(R.string.button_postive), null);
	    	
	    	AlertDialog alert = builder.create();
	    	alert.show();
	}
	 
	 
	 public static AlertDialog showProgressBarDialog(String title, Activity activity) {
		 Log.d(LOG_TAG, "showing progress dialog" );
		 LayoutInflater inflater = activity.getLayoutInflater();
		 // Inflated with a null root, so the layout's own root layout parameters are not applied.
		 // The dialog is returned so the caller can pass it to hideProgressBarDialog.
		 View progressBar = inflater.inflate(R.layout.progressbar, null);
		 AlertDialog.Builder builder = getDialogBuilder(activity);
		 builder.setTitle(title);
	     builder.setView(progressBar);	
	     
		 AlertDialog dialog = builder.create();
		 dialog.show();
		 return dialog;
	 }
	 
	 public static void hideProgressBarDialog(final DialogInterface dialogInterface) {
		 // Keeps the dialog up for 1500 ms before it is cancelled.
		 hideProgressBarDialog(dialogInterface, 1500);
	 }
	 
	 public static void hideProgressBarDialog(final DialogInterface di, int showTime) {
		 Log.d(LOG_TAG, "hiding reload dialog");
		 
		 // The tick interval equals the total length, so onTick brings nothing and onFinish
		 // cancels the dialog once, showTime ms after start. cancel() also runs any cancel
		 // listener set on the dialog.
		 CountDownTimer cdt = new CountDownTimer(showTime, showTime) {
			 
			 
			 public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			    	di.cancel();
			    	Log.d(LOG_TAG, "dialog canceled.");
			     }
		 };
		 cdt.start();	 
	 }
	 
	 
	 public static String getTimeLog(long time, boolean showDate) {
		 Calendar s = Calendar.getInstance();
		 s.setTimeInMillis(time);
		 // Compact log timestamp with no zero padding; the month gets +1 because Calendar.MONTH
		 // counts from 0. Without the date, 9:07:03 reads "9:7.3".
		 return (showDate ? s.get(Calendar.DAY_OF_MONTH) + "." + (s.get(Calendar.MONTH)+1) + "," : "") + s.get(Calendar.HOUR_OF_DAY) + ":" + s.get(Calendar.MINUTE)  + "." + s.get(Calendar.SECOND);
	 }
	 
	 /**
	  * A null argument does nothing. If serialize throws, neither the preference nor RecordService
	  * is updated. Otherwise the running recorder gets the new list at once, without reloading the
	  * preference.
	  */
	 public static void saveFilteredNumbers(SavedContacts numbers, Context context) {
		 try { 
			 if (numbers!=null) {
	    			Settings.setStringPref("FILTERED_NUMBERS", ObjectSerializer.serialize(numbers), context);
	    			//update with unsaved values in Settings
	    			RecordService.setAlwaysRecordContacts(numbers);
	    		}
	    	} catch (IOException e) {
	    			Log.e("Settings", e.getMessage());	
	    	}
	 }
	 
	 /**
	  * Returns a new empty SavedContacts when the stored value deserializes to null or to another
	  * type. It returns null when an exception is thrown.
	  */
	 public static SavedContacts loadFilteredNumbers(Context context) {
		 SavedContacts numbers = null;
	    	try {  
	    		Object result = ObjectSerializer.deserialize(Settings.getStringPref("FILTERED_NUMBERS", "", context));   
	    		numbers = (result !=null && result instanceof SavedContacts) ? (SavedContacts)result : new SavedContacts();
	    	} catch (Exception e){
	    		Log.e("Settings", e.getMessage());
	    	}  
	    	return numbers;
	 }
	 
	 /**
		 * Determine whether a wifi or mobile internet connection is available
		 * 
		 * @return true if internet connection is available
		 */
		public static boolean isInternetConnection(Context ctx) {
			boolean mobileDataConnected = false;
			boolean wifiConnected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Only networks whose type name is WIFI or MOBILE, compared case-insensitively, count;
			// a connection of any other type leaves the result false.
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						wifiConnected = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						mobileDataConnected = true;
			}

			return wifiConnected || mobileDataConnected;
		}
		
		 public static boolean isProVersion(Context context) {
			 // Reads the pro flag kept by Settings.
			 return Settings.isProVersion(context);
		 }
	 
		 /**
		  * Return true if unlocker is installed
		  * @param context
		  * @return
		  */
		  public static boolean isUnlockerInstalled(Context context) {
			    // Compares the signing certificates of the two hardcoded packages. Only
			    // SIGNATURE_MATCH, meaning both packages are installed and share certificates,
			    // returns true; any other result, including an unknown package, returns false.
			    int result = context.getPackageManager().checkSignatures("com.ixrino.calrec", 
			    		"com.ixrino.calrec.pro");
			    
			    if (result == PackageManager.SIGNATURE_MATCH)
			    		{
			        		debugLog("signatures identical");
			        		return true;}
			    else {
			        debugLog("signatures different");
			    }
			    return false;
			}
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel) {
			  // Every shorter overload fills the missing arguments with null and ends at the
			  // eight-argument version.
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, null, null, null, null, null);
		  }
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title) {
			  // Seven arguments resolve to the overload taking a negative label and a view, which
			  // adds a null negative listener.
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, null, null, null);
		  }
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title, View view) {
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, null, null, view);
		  }
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title,
					DialogInterface.OnClickListener positiveButtonOnClickListener) {
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, positiveButtonOnClickListener, null, null, null);
		  }
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title,
					DialogInterface.OnClickListener positiveButtonOnClickListener,
					View view) {
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, positiveButtonOnClickListener, null, view);
		  }
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title,
					DialogInterface.OnClickListener positiveButtonOnClickListener,
					String negativeButtonLabel) {
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, positiveButtonOnClickListener, negativeButtonLabel,	null);
		  } 
		  
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title,
					DialogInterface.OnClickListener positiveButtonOnClickListener,
					String negativeButtonLabel,
					View view) {
			  return showSimpleAlertDialog(context, alertMessage, positiveButtonLabel, title, positiveButtonOnClickListener, negativeButtonLabel,	null, view);
		  } 

		  /**
		   * Message, title and view are each added only when non-null. The negative button appears
		   * only with a non-null label. builder.show() creates and displays the dialog in one step
		   * and returns it.
		   */
		  public static AlertDialog showSimpleAlertDialog(
					Context context, 
					String alertMessage, 
					String positiveButtonLabel,
					String title,
					DialogInterface.OnClickListener positiveButtonOnClickListener,
					String negativeButtonLabel,
					DialogInterface.OnClickListener negativeButtonOnClickListener,
					View view) {
			    AlertDialog.Builder builder = getDialogBuilder(context);
		        if (alertMessage!=null) {
		        	builder.setMessage(alertMessage);
		        }
		        
	        	if (positiveButtonOnClickListener !=null) {
	        		builder.setPositiveButton(positiveButtonLabel, positiveButtonOnClickListener);
	        	} else {
	        		builder.setPositiveButton(positiveButtonLabel, null);
	        	}
		        
		        if (negativeButtonLabel!=null) {
		        	builder.setNegativeButton(negativeButtonLabel, negativeButtonOnClickListener);
		        }
		        if (title!=null) {
		        	builder.setTitle(title);
		        }
		        if (view!=null) {
		        	builder.setView(view);
		        }

		        return builder.show();
		  }
		
		  
		  @SuppressLint("NewApi")
		public static AlertDialog.Builder getDialogBuilder(Context ctx) {
			  // The themed constructor does not exist below Honeycomb, so older devices get the
			  // default builder and newer ones get the dark Holo theme. The SuppressLint
			  // annotation mutes the API-level warning that this check already guards.
			  return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
				  new AlertDialog.Builder(ctx) :
				  new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK);
		  }
		  
		  /**
		   * With dontShowTipAgainAllowed, the positive "don't show again" button writes false to
		   * showTipPrefKey and OK, the negative button, only dismisses. The tip can therefore
		   * return on later showTip rounds until the user turns it off. Otherwise it is a
		   * one-button OK dialog with an optional title.
		   */
		  private static void showNormalTip(int tipTextId, final String showTipPrefKey, final Context ctx, boolean dontShowTipAgainAllowed, String title) {
				  //Showing the tip notification
			  if (dontShowTipAgainAllowed) {
				  DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener()
			         {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty key, as passed by the three-argument showSimpleTip, means
							// nothing is persisted.
							if (!TextUtils.isEmpty(showTipPrefKey)) {
								Settings.setBooleanPref(showTipPrefKey, false, ctx);
							}
						}
			         };
			         
			         showSimpleAlertDialog(
			        		 ctx, 
			        		 ctx.getString(tipTextId), 
			        		 ctx.getString(R.string.button_dont_show_again), 
			        		 ctx.getString(R.string.text_tip_title),
			        		 positiveClick,
			        		 ctx.getString(R.string.button_ok));
			   } else {
					  if (title == null) {
						   showSimpleAlertDialog(
			        		 ctx, 
			        		 ctx.getString(tipTextId), 
			        		 ctx.getString(R.string.button_ok));
					  } else {
						   showSimpleAlertDialog(
				        		 ctx, 
				        		 ctx.getString(tipTextId), 
				        		 ctx.getString(R.string.button_ok),
				        		 title);
					  }
			   }
		  }
		  
		  public static void showSimpleTip(int tipTextId, String showTipPrefKey, Context ctx, String title) {
			  // Always the one-button form, so no preference is written from these tips.
			  showNormalTip(tipTextId, showTipPrefKey, ctx, false, title);
		  }
		  
		  public static void showSimpleTip(int tipTextId, Context ctx, String title) {
			  showNormalTip(tipTextId, "", ctx, false, title	);
		  }
		  
		  /**
		   * Shows at most one tip per call, in priority order: what's-new screen, rating prompt,
		   * unlock tip, then the first enabled normal tip. Returns whether one was shown.
		   */
		  public static boolean showTip(Context ctx) {
			  long lastTipTimeMilis = Settings.getLongPref("LAST_TIP_SHOWED_MILIS", 0, ctx);
			  boolean tipShowed = false;
			  String currVersionName = "";
			  
			  // A stored 0 means no stamp yet, so the current time is stamped and the waiting
			  // period starts now. addAppStart clears the stamp on each start, so the wait
			  // restarts at the first showTip call after a start.
			  if (lastTipTimeMilis == 0) {
				  lastTipTimeMilis = System.currentTimeMillis(); 
				  Settings.setLongPref("LAST_TIP_SHOWED_MILIS", lastTipTimeMilis, ctx);
			  }
			  
					  //Check if is time to show the tip
						if (lastTipTimeMilis + 
								  ctx.getResources().getInteger(R.integer.min_time_between_showing_tips) 
								  <= System.currentTimeMillis()) {
							
							try {
								// The version name makes the what's-new flag unique per version;
								// if the lookup fails, the name stays empty and only the base key
								// is used.
								currVersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							
							// Opens the what's-new screen at most once per version name, and only
							// while WhatsNewActivity reports new features.
							if (WhatsNewActivity.hasNewFeaturesOffer(ctx) &&
								!Settings.getBooleanPref("TIP_ON_UPDATE_SHOWED_BASE" + currVersionName, false, ctx)) {
									//Show tip on let's see what's new
									ctx.startActivity(new Intent(ctx, WhatsNewActivity.class));
									Settings.setBooleanPref("TIP_ON_UPDATE_SHOWED_BASE" + currVersionName, true, ctx);
									tipShowed = true; 
							} else if (isNeedToAskRating(ctx)) {
										//Showing the tip dialog suggesting to rate.
										Utils.showRateSuggestion(ctx);
										tipShowed = true; 
							} else if (showUnlockTipIfNeeded(ctx)) {
										tipShowed = true;
							} else {
									//check if normal tips should be displayed
									for (int i = 0; i < TIP_KEYS.length; i++) {
										 if (Settings.getBooleanPref(TIP_KEYS[i], true, ctx)) {
											 showNormalTip(TIP_TEXTS_IDS[i], TIP_KEYS[i], ctx, true, null);
											 tipShowed = true;
											 break;
										 }
									}
							}
							
						}
						
						if (tipShowed) {
							// The stamp moves only when a tip was shown, so once the period has
							// elapsed, each later call checks again at once.
							Settings.setLongPref("LAST_TIP_SHOWED_MILIS", System.currentTimeMillis(), ctx);
						}
		      return  tipShowed;
		  }
		  

		  public static String getVersionCode(Context ctx) {
				String currentAppVersionCode = "";
				try {
					   // versionCode is returned as text; the result stays empty when the app's
					   // own package lookup fails.
					   currentAppVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode + "";
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}  	
				return currentAppVersionCode;
		  }
		  
		  public static void showRateSuggestion(final Context ctx) {
		  		
		  		DialogInterface.OnClickListener rateOnClick = new DialogInterface.OnClickListener()
		         {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.goToRating(ctx);	
						// Once set, isNeedToAskRating never asks again.
						Settings.setBooleanPref("RATING_ACCEPTED", true, ctx);
					}
		         };
		         
		        // Rate is the positive button and later is the negative one. Only rate runs a
		        // listener.
		        showSimpleAlertDialog(
		        		 ctx, 
		        		 ctx.getString(R.string.text_rate), 
		        		 ctx.getString(R.string.button_rate), 
		        		 ctx.getString(R.string.text_rate_title),
		        		 rateOnClick,
		        		 ctx.getString(R.string.button_later));
		          //increase start count
				int appStartCount = Settings.getIntPref("RATING_APP_START_COUNT", 0, ctx);
				appStartCount++;
				Settings.setIntPref("RATING_APP_START_COUNT", appStartCount, ctx);
		  }
		  
		  private static boolean isNeedToAskRating(Context ctx) {
			  boolean ask = false;
			  if (!Settings.getBooleanPref("RATING_ACCEPTED", false, ctx)) {
				  int recurrAppStarts = Settings.getIntPref("RATING_APP_START_COUNT", 0, ctx);
				  int appStartsForRating = ctx.getResources().getInteger(R.integer.app_starts_count_for_rating);
				  // Requires exact equality, so the prompt is offered only while the counter sits
				  // exactly at the threshold.
				  if (recurrAppStarts == appStartsForRating) {
					  ask = true;
				  }
			  }
			  return ask;
		  }
		  
		  /**
		   * APP_START_COUNT grows without bound, while the rating counter wraps to 0 once it
		   * passes app_starts_count_for_rating. With a threshold of 5, starts move it 4→5, then
		   * 5→6, which exceeds 5 and stores 0. So if no tip round asked while it sat at 5, that
		   * chance is lost until it climbs back. After a shown prompt (5→6), the next start gives
		   * 7 and likewise resets it.
		   */
		  public static int addAppStart(Context ctx) {
			  int currentCount = Settings.getIntPref("APP_START_COUNT", 0, ctx);
			  int currRateCount = Settings.getIntPref("RATING_APP_START_COUNT", 0, ctx);
			  currentCount++;
			  currRateCount++;
			  Settings.setIntPref("APP_START_COUNT", currentCount, ctx);
			  if (currRateCount > ctx.getResources().getInteger(R.integer.app_starts_count_for_rating)) {
				  Settings.setIntPref("RATING_APP_START_COUNT", 0, ctx);
			  } else {
				  Settings.setIntPref("RATING_APP_START_COUNT", currRateCount, ctx);
			  }
			  
			  //reset last tip time, the next tip check starts the waiting period again
			  Settings.setLongPref("LAST_TIP_SHOWED_MILIS", 0, ctx);
			  
			  return currentCount;
		  }
		  
		  private static boolean showUnlockTipIfNeeded(Context ctx) {
			  boolean tipShowed = false;
			  // Pro users never see the unlock tip. If the install time cannot be read, no tip is
			  // shown.
			  if (!Settings.isProVersion(ctx)) {
					long installTime = 0;
					try {
						installTime = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
					} catch (Exception e) {
						return false;
					}
					
					long lastShowTime = Settings.getLongPref("LAST_UNLOCK_TIP_TIME", 0, ctx);
					// Converts the day count to milliseconds; 7 days gives 604,800,000.
					long daysPeriod = Utils.getMilis(ctx.getResources().getInteger(R.integer.unlock_tip_days_period));
					long currentTime = System.currentTimeMillis(); 
					
					// Shows the tip only when the install is older than the period and the last
					// showing is older than the period, or it was never shown. With a 7-day
					// period, a tip on day 10 blocks the next one until after day 17.
					if (!((lastShowTime != 0 && currentTime - lastShowTime <= daysPeriod) ||
						(currentTime - installTime <= daysPeriod))) {
							//show unlock tip
							Settings.showNonFullVersionAlert(ctx, R.string.text_unlock_tip, R.string.title_unlock_tip);
							Settings.setLongPref("LAST_UNLOCK_TIP_TIME", currentTime, ctx);
							tipShowed = true;
					}
			  }
			  return tipShowed;
		  }
		  
		  public static String humanReadableByteCount(long bytes) {
			  String result;
			  int unit = 1024;
			    // Values below 1024 print as whole bytes, negative values included.
			    if (bytes < unit) result = bytes + " B";
			    else {
				    	// exp is the base-1024 order of magnitude: 1536 bytes gives
				    	// log(1536)/log(1024) ≈ 1.06, so exp 1 and prefix K, then 1536/1024 prints
				    	// as 1.5 KB. The largest long reaches exp 6, the last letter. The format
				    	// uses the default locale, so the decimal separator may be a comma.
				    	int exp = (int)(Math.log(bytes) / Math.log(unit));
				    	String pre = ("" + "KMGTPE".charAt(exp-1));
				    	result = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
			    }
			    return result;
		  }
		  
		  public static void purchaseProDirectly(Context ctx) {
			  Intent tipIntent = new Intent(ctx, MainActivity.class); 
			  tipIntent.setAction(Actions.BUY_PRO);
			  // NEW_TASK lets both purchase helpers start the activity from a non-Activity context
			  // such as a service.
			  tipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  ctx.startActivity(tipIntent);
		  }
		  
		  public static void purchasePro(Context ctx) {
			  // Opens the pro features screen; purchaseProDirectly instead sends MainActivity the
			  // BUY_PRO action.
			  Intent tipIntent = new Intent(ctx, ProFeaturesActivity.class);  
			  tipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  ctx.startActivity(tipIntent); 
		  }
		  
		  public static void goToMarket(String appPackageName, Context ctx) {
				try {
					// Tries the store app's market scheme first. When no activity handles it, the
					// catch opens the web link from Settings instead; that second start is not
					// guarded.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							Settings.getMarketWebLinkString(appPackageName, ctx)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			}
		  
		  public static void goToRating(Context ctx) {
			  goToMarket(ctx.getPackageName(), ctx);
		  }
		  
		  		public static void goToWebLink(Context ctx, String webLink) {
					try {
						// When no activity can handle the link, the exception is swallowed and
						// nothing opens.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						
					}
				}
		  
		 public static long getMilis(int days) {
			 // The int day count is widened to long before the multiplication, so 30 days gives
			 // 2,592,000,000 ms, beyond int range.
			 return days * DAY_MILIS;  
		 }
		 
		 private static void debugLog(String message) {
			 // Logs only when C.debugMode is set.
			 if (C.debugMode) {
				 Log.d(LOG_TAG, message);
			 }
		 }
		 
		 public static boolean isPINSet(Context ctx) {
			 // A PIN counts as set when the stored preference is non-empty.
			 return !TextUtils.isEmpty(Settings.getStringPref("PIN", null, ctx));
		 }
		 
		 /**
		  * The PIN preference holds the decimal String.hashCode of the chosen PIN, so verification
		  * recomputes it; for example "1234" gives "1509442". Returns false when no PIN is set or
		  * the input is empty.
		  */
		 public static  boolean verifyRecordingPIN(Context ctx, String pass) {
				//verify pass
		        return (isPINSet(ctx) && !TextUtils.isEmpty(pass)) &&
		        		String.valueOf(pass.hashCode()).equals(Settings.getStringPref("PIN", null, ctx));
		 }
		 
		 public static void setLastResumedNow(Context context) {
			 	// Stores the current time under LAST_APP_RESUMED_MILIS.
			 	Settings.setLongPref("LAST_APP_RESUMED_MILIS", System.currentTimeMillis(), context);
		 }

		 public static boolean wasRecordingRecentlyDeleted(Context context) {
			 // True for 5000 ms after LAST_REC_DELETE_MILIS; an absent key reads as 0 and gives
			 // false.
			 long delta = 5000;
			 return (Settings.getLongPref("LAST_REC_DELETE_MILIS", 0, context) + delta > System.currentTimeMillis());
		 }


}
