/*
 * Shows the preference screen inflated from R.xml.settings and reacts to user changes. Several
 * options are gated by the IS_PRO flag, and their listeners return false to reject a change, in
 * which case the value is not stored. The PIN-lock checkbox is never changed by its listener
 * directly; the listener returns false and a later dialog callback sets the box. The class also
 * offers static get/set helpers over the default SharedPreferences, keyed by a literal string or a
 * string-resource id, plus helpers that map list values to indices or labels and show the
 * full-version prompt. The record-filter title is refreshed in onCreate, onStart and onResume, and
 * again when FilterActivity returns.
 */
package com.ixrino.calrec.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.task.AutoArchiveTask;
import com.ixrino.calrec.util.PinDialog;
import com.ixrino.calrec.util.Utils;

/**
 * <code><pre>
 * CLASS:
 *  Settings
 *
 * RESPONSIBILITIES:
 *  Loads the Settings screen and allows the user to control some aspects of the application
 *
 * COLABORATORS:
 *  None
 *
 * USAGE:
 *  See each method.
 *
 *
 *
 * </pre></code>
 */
public class Settings extends PreferenceActivity {

	public static final String LOG_TAG = Settings.class.getName();

	public static final String SHAKE_AMPLITUDE = "SHAKE_AMPLITUDE";
	public static final int SHAKE_AMPLITUDE_DEFAULT = 22;

	/**
	 * The stored key is "KEY_FIRST_START", not the field name, so callers must use this constant;
	 * the default of true makes a missing key read as a first start.
	 */
	public static final String FIRST_START_OVER = "KEY_FIRST_START";
	public static final boolean FIRST_START_OVER_DEFAULT = true;

	/**
	 * Request code for launching FilterActivity; onActivityResult matches it to refresh the filter
	 * title.
	 */
	public static final int REQ_CODE_FILTER = 711738;

	/** The main preference holding most of the settings */
	private static SharedPreferences sharedPref;

	/** Editor of the main preference */
	private static SharedPreferences.Editor sharedPrefEditor;

	/**
	 * Set in onCreate by key lookup; the casts there require settings.xml to declare each key with
	 * the matching preference type, or a ClassCastException is thrown.
	 */
	private CheckBoxPreference prefAppPINLock;
	private CheckBoxPreference prefRecordAll;
	private ListPreference prefSensitivity;
	private ListPreference prefAutoArchive;
	private ListPreference prefRecordSource;
	private Preference prefAutoFilter;


	/** {@inheritDoc} */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls below, which search the hierarchy this
		// inflates.
		addPreferencesFromResource(R.xml.settings);

		prefRecordAll = (CheckBoxPreference) findPreference("RECORD_ALL");
		prefSensitivity = (ListPreference) findPreference("SHAKE_SENSITIVITY");
		prefRecordSource = (ListPreference) findPreference("RECORD_SOURCE");
		prefAutoFilter = findPreference("RECORD_FILTER");
		prefAutoArchive = (ListPreference) findPreference("AUTO_ARCHIVE_DAYS");
		prefAppPINLock = (CheckBoxPreference) findPreference("APP_PIN_LOCKED");

		// Non-pro users see the full-version notice prefixed to the record-all summary.
		if(!isProVersion()){
			prefRecordAll.setSummary(getFullVersionString() + " "+prefRecordAll.getSummary());
		}

		prefRecordAll.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean enabled = ((Boolean)newValue).booleanValue();

				// Only enabling is gated; returning false leaves the box unchecked and nothing
				// stored, while turning it off is always allowed.
				if(enabled && !isProVersion()){
					//purchase full
					showNonFullVersionAlertWithTitle(R.string.setting_RECORD_ALL_title);

					return false;
				}

				// Sent only once the change is accepted, so widgets are asked to redraw for the
				// new record-all state.
				Intent refreshRecAllWidgetsIntent = new Intent(Actions.REFRESH_WIDGETS);
				Settings.this.sendBroadcast(refreshRecAllWidgetsIntent);

				return true;
			}
		});

		// The base title is kept in a final local so the listener can rebuild "Title (label)" from
		// it; building on getTitle() instead would stack suffixes, e.g. "Title (A) (B)".
		final String sensitivityTitle = prefSensitivity.getTitle().toString();
		prefSensitivity.setTitle(sensitivityTitle+" ("+ prefSensitivity.getEntry()+")");

		prefSensitivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Maps the value to its label by position, so shakeSensitivityValues and
				// shakeSensitivities must share order and length; a value with no match leaves the
				// title as it was.
				String[] values = getResources().getStringArray(R.array.shakeSensitivityValues);
				for(int i=0; i<values.length; i++){
					if(newValue.toString().equals(values[i])){
						//found new selection
						prefSensitivity.setTitle(sensitivityTitle + " (" + getResources().getStringArray(R.array.shakeSensitivities)[i]+ ")");
					}
				}
				return true;
			}
		});

		// Captured for the alert shown from inside the anonymous listener, where a bare this would
		// be the listener.
		final Context settings = Settings.this;

		prefRecordSource.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// If the chosen source equals the one stored under FAILED_AUDIOSOURCE, an alert
				// names the first recordSources entry and the stored value is reset to its default
				// so the alert is not repeated; the change is accepted either way.
				int failedAudioSource = Settings.getIntPref("FAILED_AUDIOSOURCE", C.DefValue.FAILED_AUDIOSOURCE, getBaseContext());
				String audioSourceName = Settings.this.getResources().getStringArray(R.array.recordSources)[0];

				//reset failedAudiosource pref to avoid showing next time unless value exists
				if(newValue.equals(Integer.toString(failedAudioSource))){

					Utils.showSimpleAlertDialog(settings, Settings.this.getString(R.string.dialog_audiosource_failed)+" "+audioSourceName, Settings.this.getString(R.string.button_ok), Settings.this.getString(R.string.title_dialog_audiosource));
					Settings.setIntPref("FAILED_AUDIOSOURCE", C.DefValue.FAILED_AUDIOSOURCE, Settings.this.getBaseContext());
				}

				return true;
			}
		});

		// Base title taken from the string resource for the change listener, while the initial
		// title is built from getTitle() with the current entry appended.
		final String autoArchiveTitle = getString(R.string.setting_AUTO_ARCHIVE_title);
		prefAutoArchive.setTitle(prefAutoArchive.getTitle() + " ("+ prefAutoArchive.getEntry() + ")");
		// Returning true consumes the click, so non-pro users get the prompt and the list dialog
		// never opens; false lets the default handling open it.
		prefAutoArchive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				if(!isProVersion()){
					//purchase full
					showNonFullVersionAlertWithTitle(R.string.setting_AUTO_ARCHIVE_title);
					return true;
				}
				return false;
			}
		});
		prefAutoArchive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(isProVersion()){
					// The label comes from getListPreferenceText, which yields "" for an unknown
					// value, giving a title ending in "()".
					prefAutoArchive.setTitle(autoArchiveTitle+ " ("+ getListPreferenceText(R.array.autoArchiveValues, R.array.autoArchiveItems, newValue.toString(), getBaseContext()) + ")");

					/*
					 * trigger the archiving logic when the user changes the auto-archive days
					 */
					// The task reads the stored days, so the new value is stored first; Off (0)
					// archives nothing.
					setStringPref("AUTO_ARCHIVE_DAYS", newValue.toString(), getBaseContext());
					// The values in autoArchiveValues must be integer strings or Integer.valueOf
					// throws; e.g. "7" starts archiving, "0" does not.
					if (Integer.valueOf(newValue.toString()) > 0) {
						// A fresh task per change, because an AsyncTask instance can be executed
						// only once.
						AutoArchiveTask archiveTask = new AutoArchiveTask();
						archiveTask.execute(getBaseContext());
					}

					return true;
				}

				// Non-pro users normally never reach this, since the click listener keeps the list
				// closed; rejecting here also keeps the value unstored.
				return false;
			}
		});

		prefAppPINLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Both enabling and disabling are refused for non-pro users.
				if(!isProVersion()){
					//purchase full
					showNonFullVersionAlertWithTitle(R.string.setting_APP_PIN_LOCKED_title);

					return false;
				}

				final Boolean enabled = (Boolean)newValue;

				//if pin-set and trying to enable
				if(enabled && Utils.isPINSet(Settings.this)){
					//add dialog alert to ask for deleting old pin
					Utils.showSimpleAlertDialog(Settings.this, getString(R.string.dialog_msg_use_old_pin), getString(R.string.button_ok), getString(R.string.setting_APP_PIN_LOCKED_title), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//keep old one
							prefAppPINLock.setChecked(enabled);
						}
					}, getString(R.string.button_create_new), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//delete old, set new
							new PinDialog(Settings.this, new PinDialog.OnPinResultListener() {

								@Override
								public void onCorrectAction() {
									prefAppPINLock.setChecked(enabled);
								}

								@Override
								public void onFailure() {
									//do nothing
								}

								@Override
								public void onCancel() {
									//do nothing
								}
							}).showSetPin();
						}
					}, null);

					// Rejects the direct change; the dialog callbacks above decide the final
					// state.
					return false;
				}else if(enabled && !Utils.isPINSet(Settings.this)){

					// With no stored PIN, enabling first requires setting one through the PIN
					// dialog.
					new PinDialog(Settings.this, new PinDialog.OnPinResultListener() {

						@Override
						public void onCorrectAction() {
							prefAppPINLock.setChecked(enabled);
						}

						@Override
						public void onFailure() {
							//do nothing
						}

						@Override
						public void onCancel() {
							//do nothing
						}
					}).showSetPin();

					return false;
				}else{
					if(enabled){
						return true;
					}else{
						//will disable
						if(!enabled){

							//show pin dialog - ensure user enters the old PIN before turning this off
							//if pin is successfully entered, then proceed
							new PinDialog(Settings.this, new PinDialog.OnPinResultListener() {

								@Override
								public void onCorrectAction() {
									// Unchecks only after the old PIN is confirmed; the return
									// false below keeps the box checked until then.
									prefAppPINLock.setChecked(false);
								}

								@Override
								public void onFailure() {
									//do nothing
								}

								@Override
								public void onCancel() {
									//do nothing
								}
							}).showPinConfirmation();
						}

						return false;
					}
				}
			}
		});

		// Sets the filter title with its contact count once the preferences are bound.
		refreshAutoRecordPrefTitle();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on start as well, since the filter list may have changed while the screen was
		// hidden.
		refreshAutoRecordPrefTitle();
	}


	@Override
	protected void onPause() {
		//save last time settings were visible
		//- necessary for lock-pin feature to display lock-time (hh:mm)
		Utils.setLastResumedNow(this);
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		refreshAutoRecordPrefTitle();
	}

	private void refreshAutoRecordPrefTitle() {
		// loadFilteredNumbers may return null; the count is appended only when contacts exist,
		// e.g. three saved contacts give "Title (3)" and none give the plain title.
		SavedContacts sc = Utils.loadFilteredNumbers(this);
		boolean hasContacts = sc != null && sc.hasContacts();

		prefAutoFilter.setTitle(getString(R.string.setting_RECORD_FILTER_title)
				+ (hasContacts ? " ("+sc.getContacts().size()+")" : ""));
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference.getKey().equals("CALIBRATION")){
			// Finishing first closes the settings screen, so calibration replaces it rather than
			// stacking on top; finish() does not stop the startActivity call that follows.
			finish();

			Intent startCalibrationIntent = new Intent(this, CalibrationActivity.class);
			startActivity(startCalibrationIntent);
		}else if(preference.getKey().equals("RECORD_FILTER")){
			Intent startAutoFilterActivity = new Intent(this, FilterActivity.class);
			// Started for a result so onActivityResult can refresh the filter title on return.
			startActivityForResult(startAutoFilterActivity, REQ_CODE_FILTER);
		}

		// Always passed on to the superclass so its default handling still runs.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	/**
	 * In all getStringPref overloads the key and default each come from a string-resource id or a
	 * literal; every call reloads the default preferences into the static field, so no call relies
	 * on an earlier one.
	 */
	public static String getStringPref(int keyStringRes, int defValueStringRes, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String val =  sharedPref.getString(context.getString(keyStringRes), context.getString(defValueStringRes));

		return val;
	}

	public static String getStringPref(String keyString, int defValueStringRes, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String val =  sharedPref.getString(keyString, context.getString(defValueStringRes));

		return val;
	}


	/**
	 * Both key and default are used as given, with no resource lookup.
	 */
	public static String getStringPref(String keyString, String defValueStringRes, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String val =  sharedPref.getString(keyString, defValueStringRes);

		return val;
	}

	public static String getStringPref(int keyStringRes, String defValueStringRes, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String val =  sharedPref.getString(context.getString(keyStringRes), defValueStringRes);

		return val;
	}


	/**
	 * getFloat throws ClassCastException if the value stored under the key is not a float.
	 */
	public static float getFloatPref(String keyString, float defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		float val = sharedPref.getFloat(keyString, defaultValue);

		return val;

	}


	public static float getFloatPref(int stringResPref, float defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		float val = sharedPref.getFloat(context.getString(stringResPref), defaultValue);

		return val;

	}


	/**
	 * The default is read with getResources().getBoolean, so defValueStringRes must be a boolean
	 * resource id despite its name.
	 */
	public static boolean getBooleanPref(int keyStringRes, int defValueStringRes, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean val =  sharedPref.getBoolean(context.getString(keyStringRes), context.getResources().getBoolean(defValueStringRes));

		return val;
	}





	public static boolean getBooleanPref(String keyStringRes, boolean defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean val =  sharedPref.getBoolean(keyStringRes, defaultValue);
		return val;
	}

	public static boolean getBooleanPref(int keyStringRes, boolean defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		boolean val =  sharedPref.getBoolean(context.getString(keyStringRes), defaultValue);
		return val;
	}


	/**
	 * As with the other getters, the default is returned when the key is absent.
	 */
	public static long getLongPref(int keyStringRes, long defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		long val =  sharedPref.getLong(context.getString(keyStringRes), defaultValue);
		return val;
	}


	public static long getLongPref(String keyString, long defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		long val =  sharedPref.getLong(keyString, defaultValue);
		return val;
	}



	/**
	 * getInt throws ClassCastException if the stored value under this key is not an int.
	 */
	public static int getIntPref(int keyStringRes, int defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		int val =  sharedPref.getInt(context.getString(keyStringRes), defaultValue);
		return val;
	}

	public static int getIntPref(String keyString, int defaultValue, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		int val =  sharedPref.getInt(keyString, defaultValue);
		return val;
	}


	/**
	 * All setters use commit(), which writes synchronously before returning, so a read right after
	 * the call sees the new value.
	 */
	public static void setIntPref(int keyStringRes, int value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putInt(context.getString(keyStringRes), value);

		sharedPrefEditor.commit();
	}


	public static void setIntPref(String keyString, int value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putInt(keyString, value);

		sharedPrefEditor.commit();
	}





	/**
	 * Like the int setters, with the key taken from a string resource.
	 */
	public static void setFloatPref(int keyStringRes, float value, Context context) {

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putFloat(context.getString(keyStringRes), value);

		sharedPrefEditor.commit();
	}


	public static void setFloatPref(String keyString, float value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putFloat(keyString, value);

		sharedPrefEditor.commit();
	}



	/**
	 * Writes a boolean under the resolved resource key; the PIN and record-all checkboxes store
	 * theirs through the framework instead.
	 */
	public static void setBooleanPref(int keyStringRes, boolean value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putBoolean(context.getString(keyStringRes), value);

		sharedPrefEditor.commit();
	}

	public static void setBooleanPref(String keyString, boolean value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putBoolean(keyString, value);

		sharedPrefEditor.commit();
	}


	/**
	 * setStringPref("AUTO_ARCHIVE_DAYS", …) is called from the archive listener so the task reads
	 * the new value.
	 */
	public static void setStringPref(int keyStringRes, String value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putString(context.getString(keyStringRes), value);

		sharedPrefEditor.commit();

	}


	public static void setStringPref(String keyString, String value, Context context) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putString(keyString, value);

		sharedPrefEditor.commit();
	}


	/**
	 * Stores a long under the resolved resource key and commits synchronously.
	 */
	public static void setLongPref(int keyStringRes, long value, Context context) {

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putLong(context.getString(keyStringRes), value);

		sharedPrefEditor.commit();

	}

	public static void setLongPref(String keyString, long value, Context context) {

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.putLong(keyString, value);

		sharedPrefEditor.commit();

	}


	/**
	 * Converts a string resource into an array and returns the index located at the currently active preference key <code>prefKeyId</code>
	 * @param valuesArrayId
	 * @param prefKeyId
	 * @param context
	 * @return the currently selected index OR -1 if current not in i18n <code>valuesArrayId</code>
	 */
	public static int getCurrentListPreferenceIdx(int valuesArrayId, int prefKeyId, Context context){
		// Returns the position of the stored value in the array, e.g. array {"0","7","30"} with
		// stored "7" gives 1.
		String[] valuesArray = context.getResources().getStringArray(valuesArrayId);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The null default means an absent key matches no entry and the method returns -1.
		String value = sharedPref.getString(context.getString(prefKeyId), null);

		for (int i = 0; i < valuesArray.length; i++) {
			if(valuesArray[i].equals(value)){
				return i;
			}
		}

		return -1;
	}


	public static int getCurrentListPreferenceIdx(int valuesArrayId, String prefKeyId, Context context){
		String[] valuesArray = context.getResources().getStringArray(valuesArrayId);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Same lookup as the resource-key overload, with the key used literally.
		String value = sharedPref.getString(prefKeyId, null);

		for (int i = 0; i < valuesArray.length; i++) {
			if(valuesArray[i].equals(value)){
				return i;
			}
		}

		return -1;
	}


	public static int getCurrentFloatListPreferenceIdx(int valuesArrayId, String prefKeyId, float defValue, Context context){
		String[] valuesArray = context.getResources().getStringArray(valuesArrayId);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		Float value = sharedPref.getFloat(prefKeyId, defValue);

		for (int i = 0; i < valuesArray.length; i++) {
			// Compared as text via Float.toString, so entries must match its format: a stored 2.0f
			// becomes "2.0" and an entry "2" would not match, giving -1.
			if(valuesArray[i].equals(Float.toString(value))){
				return i;
			}
		}

		return -1;
	}

	/**
	 * value must not be null, since equals is called on it; the texts array must share order with
	 * the values array and be at least as long.
	 */
	public static String getListPreferenceText(int stringArrayValuesId, int textsArrayId, String value, Context context){
		String[] valuesArray = context.getResources().getStringArray(stringArrayValuesId);

		for (int i = 0; i < valuesArray.length; i++) {
			if(value.equals(valuesArray[i])){
				return context.getResources().getStringArray(textsArrayId)[i];
			}
		}

		// Empty string when no value matches, which callers put straight into titles.
		return "";
	}

	/**
	 * Returns the entry at valueOrder, or null when valueOrder is negative or past the end, e.g.
	 * the -1 from getCurrentListPreferenceIdx gives null.
	 */
	public static String getListPreferenceValue(int valuesArrayId, int valueOrder, Context context){
		String[] valuesArray = context.getResources().getStringArray(valuesArrayId);

		for (int i = 0; i < valuesArray.length; i++) {
			if(i == valueOrder){
				return valuesArray[i];
			}
		}

		return null;
	}



	/**
	 * Reads the IS_PRO flag; a missing key counts as not pro.
	 */
	public static boolean isProVersion(Context ctx){
		return Settings.getBooleanPref("IS_PRO", false, ctx);
	}

	/**
	 * Instance shortcut so the anonymous listeners can check the flag without passing a context.
	 */
	private boolean isProVersion(){
		return Settings.isProVersion(getBaseContext());
	}

	private String getFullVersionString(){
		return getBaseContext().getString(R.string.text_settings_full_only);
	}


	/**
	 * Static form for callers outside this activity, using the standard full-version message.
	 */
	public static void showNonFullVersionAlertWithTitle(final Context ctx, int titleId){
		showNonFullVersionAlert(ctx, R.string.text_feature_only_in_full_version, titleId);
	}

	/**
	 * Uses this activity as the dialog context, since dialogs need an activity context.
	 */
	private void showNonFullVersionAlertWithTitle(int titleId){
		showNonFullVersionAlert(Settings.this, R.string.text_feature_only_in_full_version, titleId);
	}

	public static void showNonFullVersionAlert(final Context ctx){
		showNonFullVersionAlert(ctx, R.string.text_feature_only_in_full_version);
	}

	public static void showNonFullVersionAlert(final Context ctx, int messageStringId){
		// A title of -1 makes the three-argument overload skip setTitle.
		showNonFullVersionAlert(ctx, messageStringId, -1);
	}

	public static void showNonFullVersionAlert(final Context ctx, int messageStringId, int titleId){
		// "Later" has a null listener and only dismisses; the unlock button calls
		// Utils.purchasePro with the same context.
		AlertDialog.Builder builder = Utils.getDialogBuilder(ctx)
				.setPositiveButton(ctx.getString(R.string.button_later), null)
				.setNegativeButton(R.string.button_unlock_full, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Utils.purchasePro(ctx);
					}
				}).setMessage(messageStringId);

		// Only positive ids are treated as real titles, which keeps the -1 sentinel out.
		if(titleId > 0){
			builder.setTitle(ctx.getString(titleId));
		}
		builder.show();
	}


	public static String getMarketWebLinkString(String packageName, Context ctx) {
		// Appends the package name to a fixed store details-page address.
		return "http://play.google.com/store/apps/details?id=" + packageName;
	}

	public static String getMarketWebLinkString(Context ctx) {
		// Uses this app's own package name.
		return getMarketWebLinkString(ctx.getPackageName(), ctx);
	}


	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refreshed for any result code, since the user may have changed the filter list before
		// leaving either way.
		if(requestCode == REQ_CODE_FILTER){
			refreshAutoRecordPrefTitle();
		}
	}

	/**
	 * Removes the key and commits; removing an absent key leaves the preferences unchanged.
	 */
	public static void removeSharedPreference(String keyString, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();

		sharedPrefEditor.remove(keyString);
		sharedPrefEditor.commit();
	}
}
