/*
 * Shows one recording's details and plays its audio file, letting the user rename, delete,
 * annotate, PIN-lock, share or call from it. onCreate picks the normal or fullscreen layout from a
 * preference, binds views and listeners, and reloads the Recording passed in the intent from its
 * metadata file, and onStart may auto-play it once. play() either toggles pause on the existing
 * MediaPlayer or builds a new one over a FileInputStream with an equalizer raised;
 * releaseMediaPlayer undoes all of this on pause, back, destroy or failure. A PlayWatch runnable
 * on its own thread polls the player every 150 ms and posts its position to the seek bar on the UI
 * thread, skipping while the user drags it. Note, name and lock changes are written through
 * RecordManager and announced with broadcasts carrying the recording and its list position.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.listener.MediaChangeListener;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Activity for viewing, playing recordings
 *
 */
public class PlayerActivity extends Activity implements MediaChangeListener.OnMediaChangeListener {
	
	/**
	 * Value matched against the Extras.ACTION_TYPE intent extra in onStart to decide whether to
	 * auto-play.
	 */
	public static final String ACTION_PLAY = "ACTION_PLAY";
	public static final int REC_DELETED = 1000100;
	
	private static final String LOG_TAG = "PlayerActivity";
	
	/**
	 * Null whenever no player exists: before the first play, after releaseMediaPlayer, or after a
	 * failed play.
	 */
	private MediaPlayer mMediaPlayer;
	private AudioManager audioManager;
	private Equalizer equalizer;
	
	private TextView textName ,textNumber, textDuration, textTime, textProgress;
	private ImageButton imgButtonPlay, imgButtonDelete, imgButtonShowList, imgButtonShowTextBar, imgButtonLock;
	private SeekBar seekBar;
	private ImageView contactImage;
	private ImageView imageEdit;
	private ImageView imageFulscreen;
	private EditText editText;
	private RelativeLayout rellayoutTextBar;
	private RelativeLayout rellayoutContent;
	private Button buttonSaveToContact;
	private Button buttonShareNote;
	private Button buttonCall;
	private View lockProgress;
	
	private RecordManager recordManager;
	
	private PlayWatch  playWatch;
	/**
	 * Runs playWatch; it is non-null only once the prepared listener has created it, and the
	 * fullscreen toggle uses it to tell whether seek bar movement must be restored.
	 */
	protected Thread  playWatchThread;
	
	/**
	 * Shared with the PlayWatch thread: while true the thread stops pushing positions so the
	 * user's drag is not overwritten.
	 */
	private boolean seekBarTouched = false;
	/**
	 * Decides whether the next play tap resumes or pauses, and which icon the play button shows
	 * after a layout swap.
	 */
	private boolean paused = false;
	/**
	 * Chooses between the two layouts; fillUiObjects, setRecording and adjustPlayerSize all branch
	 * on it.
	 */
	private boolean fullscreen = false;
	
	/**
	 * List position of the recording, sent in update and rename broadcasts; stays -1 when the
	 * intent gives none.
	 */
	private int recPosition = -1;
	private int originalVolume = 0;
	
	protected boolean isTextBarVisible = false;
	/**
	 * Limits auto-play to the first onStart, so returning to the activity does not restart
	 * playback.
	 */
	protected boolean startedOnce = false;
	/**
	 * Set just before a delete so the onPause that follows finish() skips saving the note of a
	 * removed recording.
	 */
	protected boolean deleteRequested = false;
	
	private Recording recording;
	private Context ctx;
	
	private FileInputStream fileInputStream;
	
	/**
	 * Filled by adjustAudioSettings with the levels the equalizer reports before they are raised.
	 */
	private short[] originalBandLevels = {0, 0, 0};
	
	private MediaChangeListener mediaChangeListener;
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debugLog("onCreate, savedInstance:" + savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be chosen before fillUiObjects, since the lock button and its progress
		// view exist only in the fullscreen layout.
		if(Settings.getBooleanPref("PLAYER_FULLSCREEN", false, this)) {
			setContentView(R.layout.activity_player_fullscreen);
			fullscreen = true;
		} else {
			setContentView(R.layout.activity_player);
		}
		fillUiObjects();
		setUIActions();
		mediaChangeListener = new MediaChangeListener();
		mediaChangeListener.setOnMediaChangeListener(this);
		mediaChangeListener.register(this);
		
		recordManager = RecordManager.getInstance(this);

		// Without the RECORDING extra nothing is shown or played; play() then only logs, as
		// recording stays null.
		if(getIntent().hasExtra(Extras.RECORDING)) {
			recording = (Recording) getIntent().getSerializableExtra(Extras.RECORDING);
			debugLog("Extras.RECORDING available: " + recording);
			
			// A playable recording is re-read from its metadata file and that fresh copy is
			// displayed; otherwise a dialog offers to close or go to the list.
			if(recording != null  &&  recording.isPlayable()) {
				reloadRecording(recording);
				debugLog("setting recording");
				setRecording(recording);
				// Read only on the playable path, so the position stays -1 when the recording is
				// missing or not playable.
				recPosition = getIntent().getIntExtra(Extras.RECORDING_POSITION, -1);
			} else {	
				AlertDialog.Builder builder =
						Utils.getDialogBuilder(this)
							 .setTitle(R.string.title_dialog_error)
							 .setMessage(R.string.text_record_not_available)
							 .setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							 })
							 .setPositiveButton(getString(R.string.button_go_to_list), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									startActivityIfNeeded(new Intent(getApplicationContext(), MainActivity.class), 0);
								}
							 });
				builder.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustPlayerSize();
		// The tip pauses any running playback first; its OK button resumes it via unPause.
		if(isRecQualityTipNeeded()) {
			if(mMediaPlayer != null  &&  mMediaPlayer.isPlaying()) {
				pause();
			}
			showRecQualityTip();			
		}
	}
     
	@Override
	protected void onStart() {		
		debugLog("onStart");
		super.onStart();
		// Auto-play needs three things: first start, ACTION_TYPE equal to ACTION_PLAY, and the
		// TOUCH_TO_PLAY preference, which defaults to true.
		if(!startedOnce
				&&  getIntent().hasExtra(Extras.ACTION_TYPE)
				&&  getIntent().getStringExtra(Extras.ACTION_TYPE).equals(ACTION_PLAY)) {
			boolean autoPlay = Settings.getBooleanPref("TOUCH_TO_PLAY", true, this);
			if(autoPlay) {
				play();	
			}
			startedOnce = true;
		}
		ctx = this;
		// Reset on each start, so a cancelled delete from an earlier visit does not block note
		// saving later.
		deleteRequested = false;
	}
	
	private void adjustPlayerSize() {
		// Fullscreen keeps the layout's own width; only the normal layout is resized.
		if(!fullscreen) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The width share comes from a string resource and is parsed as a float; for example
			// 0.9 on a 1080-pixel-wide screen gives round(972.0) = 972 pixels.
			float widthPercents = Float.parseFloat(getString(R.string.player_width_percents));
			int width = Math.round(metrics.widthPixels * widthPercents);
			ViewGroup.LayoutParams params = rellayoutContent.getLayoutParams();
			params.width = width;
			rellayoutContent.setLayoutParams(params);
		}
	}

	private void reloadRecording(Recording recording) {
		// Replaces the field with whatever RecordManager reads from the metadata path, so edits
		// saved since the intent was built are shown.
		Recording record = recordManager.loadRecording(new File(recording.getPathToMetadata()));  
		debugLog("reloaded record:" + record);
		this.recording = record;		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		debugLog("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		debugLog("onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void setRecording(Recording rec) {
		debugLog("setting recording:" + rec);
		textName.setText(rec.getName());
		// Call recordings show the caller number, audio recordings an empty number; other types
		// leave the text unchanged.
		if(rec.isCallRecord()) {
			textNumber.setText(rec.getCallerNumber());	
		} else if(rec.isAudioRecord()) {
			textNumber.setText("");
		}
		
		debugLog("recording duration:" + rec.getDurationMilis());
		textDuration.setText(rec.getDurationTextShortHours(getApplicationContext()));
		// Fullscreen shows the full date and time, the normal layout a prefixed time only.
		if(fullscreen) {
			textTime.setText(rec.getDateAndTime(ctx));		
		} else {
			textTime.setText(getString(R.string.text_playlast_call_at) + " " + rec.getTime(getApplicationContext()));
		}			
		editText.setText(rec.getNote());
		Bitmap contactBmp = rec.getContactThumbnail(getApplicationContext());
		if(contactBmp != null) {
			contactImage.setImageBitmap(Utils.getRoundedCornerBitmap(contactBmp));
		} else {
			// Call recordings get the rec_item image, any other type gets audio_item.
			contactImage.setImageResource(rec.getRecType() == Recording.TYPE_CALL ? R.drawable.rec_item : R.drawable.audio_item);
		}
		// The note arrow shows the text variant only for a non-empty note; a null note leaves the
		// layout's default icon.
		if(rec.getNote() != null) {
			imgButtonShowTextBar.setImageResource(rec.getNote() != null && !rec.getNote().isEmpty() ? R.drawable.arrow_down_note_txt : R.drawable.arrow_down_note);
		}
		// The lock button is bound only in fullscreen, so it is updated only there.
		if(fullscreen) {
			updatePINLockButton();
		}
		
		// Keeps the field pointing at the recording now shown, which the click handlers read
		// later.
		recording = rec;
	}
	
	private void fillUiObjects() { 
		textName = (TextView)findViewById(R.id.text_name);
		textNumber = (TextView)findViewById(R.id.text_number);
		textDuration = (TextView)findViewById(R.id.text_duration);
		textTime = (TextView)findViewById(R.id.text_time);
		textProgress = (TextView)findViewById(R.id.text_progress);
		imgButtonPlay = (ImageButton)findViewById(R.id.button_play);
		imgButtonDelete = (ImageButton)findViewById(R.id.button_del);
		imgButtonShowList = (ImageButton)findViewById(R.id.button_list);
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		contactImage = (ImageView)findViewById(R.id.image_contact);
		imgButtonShowTextBar = (ImageButton)findViewById(R.id.button_show_textbar);
		rellayoutTextBar = (RelativeLayout)findViewById(R.id.rellayout_textbar);
		rellayoutContent = (RelativeLayout)findViewById(R.id.relativeLayoutContent);
		imageEdit = (ImageView)findViewById(R.id.image_edit);
		buttonSaveToContact = (Button)findViewById(R.id.button_save_contact);
		buttonShareNote = (Button)findViewById(R.id.button_share);
		buttonCall = (Button)findViewById(R.id.button_call); 
		editText = (EditText)findViewById(R.id.edit_text);
		imageFulscreen = (ImageView)findViewById(R.id.image_fulscreen);
		// These two views exist only in the fullscreen layout; in the normal layout the fields are
		// not reassigned here.
		if(fullscreen) {
			imgButtonLock = (ImageButton)findViewById(R.id.button_lock);
			lockProgress = findViewById(R.id.lockProgress);
		}
	}
	
	private void setUIActions() {
		// Also runs after each layout swap, re-attaching every listener to the newly inflated
		// views.
		ctx = this;
		imgButtonPlay.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				play();
			}
		});
		
		imgButtonShowList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				finish();
				startActivityIfNeeded(new Intent(getBaseContext(), MainActivity.class), 0);
			}
		});
		
		imgButtonDelete.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mMediaPlayer != null  &&  mMediaPlayer.isPlaying()) {
					pause();
				}			
				showDeleteDialog();
			}
		});
		
		imgButtonShowTextBar.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(Utils.isProVersion(ctx)) {
					// Each click flips the bar between visible and gone and flips isTextBarVisible
					// to match.
					rellayoutTextBar.setVisibility(isTextBarVisible ? View.GONE : View.VISIBLE);
					isTextBarVisible = !isTextBarVisible;
					editText.requestFocus();				
					if(isTextBarVisible) {
						imgButtonShowTextBar.setImageResource(R.drawable.arrow_up);
					} else {						
						// When the bar closes, the arrow icon reflects whether the editor holds
						// any text.
						boolean textEntered = editText.getText().toString() != null  &&  !editText.getText().toString().isEmpty();
						imgButtonShowTextBar.setImageResource(textEntered ? R.drawable.arrow_down_note_txt : R.drawable.arrow_down_note);
					}	
					// Reloads the editor from the stored note on each toggle, so unsaved edits are
					// replaced whenever the recording has a note.
					if(recording.getNote() != null) { 
						editText.setText(recording.getNote());
					}					
				} else {
					// The non-pro path pauses playback before showing the full-version alert.
					pause();
					Settings.showNonFullVersionAlert(ctx, R.string.text_feature_only_in_full_version, R.string.title_add_note);
				}
			}
		});
		
		imageEdit.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		
		buttonSaveToContact.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Save to contact, share and call all need a non-empty editor, and all show the
				// same empty-input toast otherwise.
				if(!TextUtils.isEmpty(editText.getText())) {
					createContact();
				} else {
					Toast.makeText(getBaseContext(), R.string.text_toast_savecontact_input_empty, Toast.LENGTH_SHORT).show();
				}			
			}
		});
		
		buttonShareNote.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(editText.getText()))
					shareNote();
				else
					Toast.makeText(getBaseContext(), getText(R.string.text_toast_savecontact_input_empty), Toast.LENGTH_SHORT).show();
			}
		});
		
		buttonCall.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(editText.getText())) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// The editor text is used as a phone number in a tel: URI and dialled directly
					// with ACTION_CALL.
					callIntent.setData(Uri.parse("tel:" + editText.getText().toString()));
					startActivity(callIntent);
				}
				else 
					Toast.makeText(getBaseContext(), getText(R.string.text_toast_savecontact_input_empty), Toast.LENGTH_SHORT).show();				
			}
		});
		
		textName.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		
		imageFulscreen.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Settings.isProVersion(ctx)) {				
					// setContentView replaces the editor, so its text is captured first and put
					// back after setRecording.
					String editorText = editText.getText().toString();
					
					if(!fullscreen) {
						fullscreen = true;
						setContentView(R.layout.activity_player_fullscreen);
					} else {
						fullscreen = false;
						setContentView(R.layout.activity_player);
					}
					// New views need new references and listeners; without these calls the old,
					// detached views would still be used.
					fillUiObjects();
					setUIActions();
					
					// When a player and watch thread exist, the new seek bar gets its max,
					// listener and current position, and the play icon matches the paused flag.
					if(playWatchThread != null  &&  mMediaPlayer != null) {  // restore seekbar movement
						showSeekBar();
						playWatch.setSeekBar();
						if(paused) {
							imgButtonPlay.setImageResource(R.drawable.play);
						} else {
							imgButtonPlay.setImageResource(R.drawable.pause);
						}
					}		
					
					// Re-fills the new layout's texts, image and note arrow from the current
					// recording.
					setRecording(recording);
					editText.setText(editorText);					
					adjustPlayerSize();
					// Stores the chosen mode so the next onCreate opens in the same layout.
					Settings.setBooleanPref("PLAYER_FULLSCREEN", fullscreen, PlayerActivity.this);
					
				} else {
					Settings.showNonFullVersionAlert(ctx, R.string.text_feature_only_in_full_version, R.string.title_fullscreen_player);
				}
			}
		});
		
		// The lock listener is attached only when a lock button reference exists, which
		// fillUiObjects sets in fullscreen.
		if(imgButtonLock != null) {
			imgButtonLock.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// The lock icon is blanked and a progress view shown until updatePINLockButton
					// restores them.
					imgButtonLock.setImageResource(R.drawable.empty_menu_image);
					lockProgress.setVisibility(View.VISIBLE);
					// The flag is flipped in memory first, then written through RecordManager and
					// broadcast with the list position.
					recording.setLocked(!recording.isLocked());
					updatePINLockButton();	
					try {
						recordManager.updateRecordingMetadata(recording);
						Toast.makeText(PlayerActivity.this, recording.isLocked() ? R.string.toast_pin_protection_set : R.string.toast_pin_protection_removed, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Actions.RECORDING_UPDATED);
						intent.putExtra(Extras.RECORDING, recording);
						intent.putExtra(Extras.RECORDING_POSITION, recPosition);
						sendBroadcast(intent);
					} catch (ServiceException e) {
						Utils.showErrorNotification(PlayerActivity.this, e.getUserMessage());
						// On a failed write, the recording is re-read from its metadata file so
						// the button shows the stored state.
						recording = recordManager.loadRecording(new File(recording.getPathToMetadata()));
						recording.setLocked(recording.isLocked());
				    	updatePINLockButton();
					}							
				}
			});
		}
	}
	
	protected void updatePINLockButton() {
		// Red locked icon when PIN protection is on, open lock otherwise; the progress view shown
		// by the lock click is hidden again.
		imgButtonLock.setImageResource(recording.isLocked() ? R.drawable.locked_lock_red : R.drawable.unlocked_lock);
    	lockProgress.setVisibility(View.GONE);
	}

	/**
	 * Does nothing but log when there is no recording or it is not playable.
	 */
	protected void play() {
		if(recording != null  &&  recording.isPlayable()) {
			play(recording.getPathToRecord());
		} else {
			debugLog("recording is null ? " + (recording == null) + " is playable? " + (recording != null ? recording.isPlayable() : "null!"));
		}
	}
	 
	private void play(String path) {
		// An existing player that is playing or paused only toggles; a new player is built only
		// when there is none or it has stopped.
		if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || paused)) {			
			if(paused) {		
				unPause();
			} else {
				pause();				
			}		
		} else {
			try {
				File file = new File(path);
				debugLog("play, exists-readable: " + file.exists() + '-' + file.canRead() + ", path to file:" + path);
				
				debugLog("uri created");
				mMediaPlayer = new MediaPlayer();
				
				// The stream stays open for the player's life and is closed in releaseMediaPlayer.
				fileInputStream = new FileInputStream(file);
				mMediaPlayer.setDataSource(fileInputStream.getFD());
				
				// Must run after the data source is set and before prepare, since the equalizer is
				// bound to this player's audio session.
				adjustAudioSettings();
				
				// prepare() is synchronous, so the duration and start below act on a ready player.
				mMediaPlayer.prepare();
				debugLog("mplayer created");
				mMediaPlayer.setLooping(false);
				debugLog("mediaplayer duration milis:" + mMediaPlayer.getDuration());
				if(mMediaPlayer.getDuration() != -1) {
				}
				
				mMediaPlayer.start();
				debugLog("started");
				
				// On completion the player is paused and the progress text shows the full
				// duration.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						pause();
						textProgress.setText(textDuration.getText());
					}
				});
				
				// The prepared listener is where the PlayWatch thread is created and started.
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {					
						playWatch = new PlayWatch(mp);
						playWatchThread = new Thread(playWatch);
						playWatchThread.start();
					}
				});
				// Sets the seek bar's max from the prepared player's duration before the play icon
				// switches to pause.
				showSeekBar();
				imgButtonPlay.setImageResource(R.drawable.pause);
			} catch (Exception e) {
				e.printStackTrace();
				// The half-built player, its stream and equalizer are released, so play starts anew.
				releaseMediaPlayer();
			}		
		}
	}
	
	/* raise equalizer bands near their max */
	private void adjustAudioSettings() {
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);					
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);	
		
		// Priority 0 on this player's audio session, so only this playback is affected.
		equalizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
		equalizer.setEnabled(true);	
		
		// Bands 1 to 3 are saved before being changed.
		originalBandLevels[0] = equalizer.getBandLevel((short)1);
		originalBandLevels[1] = equalizer.getBandLevel((short)2);
		originalBandLevels[2] = equalizer.getBandLevel((short)3);
		
		// getBandLevelRange gives the range in millibels; its top minus 100 is used, for example
		// 1500 becomes 1400.
		short maxBandLevel = (short)(equalizer.getBandLevelRange()[1] - 100);
		equalizer.setBandLevel((short) 1, maxBandLevel);
		equalizer.setBandLevel((short) 2, maxBandLevel);
		equalizer.setBandLevel((short) 3, maxBandLevel);
		
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
		// Integer division: a max volume of 15 gives 15 / 4 = 3, so only volumes 0 to 2 take this
		// branch, which sets the saved volume again and shows the volume UI.
		if(originalVolume < Math.round(maxVolume / 4)) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_SHOW_UI);
		}
	}
	
	private void returnAudioSettings() {
		// Disables and releases the equalizer; with none created this does nothing.
		if(equalizer != null) {
			equalizer.setEnabled(false);
			equalizer.release();
		}
	}
	
	private void pause() {
		// The flag and icon change even when there is no player.
		if(mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		paused = true;
		imgButtonPlay.setImageResource(R.drawable.play);
	}
	
	private void unPause() {
		// Callers must ensure the player is non-null; resuming continues from the paused position.
		mMediaPlayer.start();
		paused = false;
		imgButtonPlay.setImageResource(R.drawable.pause);
	}
	
	private void showSeekBar() {
		seekBar.setVisibility(View.VISIBLE);
		textProgress.setVisibility(View.VISIBLE);					
		// The max is the duration in milliseconds, so seek bar progress and player positions share
		// one unit.
		seekBar.setMax(mMediaPlayer.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// startMilis stays 0, so the progress text spans from 0 to the current progress.
			long startMilis = 0, progressValue = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(mMediaPlayer != null) {
					debugLog("seeking to:" + seekBar.getProgress());
					// Seeking happens only when the drag ends, not on each progress change.
					mMediaPlayer.seekTo(seekBar.getProgress());
					seekBarTouched = false;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops PlayWatch from moving the bar under the user's finger until
				// onStopTrackingTouch clears the flag.
				seekBarTouched = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressValue = progress;
				debugLog("seeked to:" + progressValue);
				// Runs for user drags and for PlayWatch updates alike, so the progress text
				// follows playback.
				textProgress.setText(Utils.getDurationText(startMilis, progressValue, false, getApplicationContext(), true));				
			}
		});
	}
	
	private void releaseMediaPlayer() {
		
		// The stream is closed first; a close error is only logged and release continues.
		if(fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "fileInputStream close exception:" + e.getMessage());
			}
		}
		
		// Stops the watch thread's loop before releasing the player it polls, then frees the
		// equalizer and player; the null-check makes a second call skip this.
		if(mMediaPlayer != null) {
			if(playWatch != null) {
				playWatch.stopWatching();
			}
			returnAudioSettings();
			mMediaPlayer.release();
			mMediaPlayer = null;
		} 		
		debugLog("mplayer released.");
	}
	
	@Override
	public void onBackPressed() {
		// Releases the player before finishing so audio stops at once.
		releaseMediaPlayer();
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		debugLog("onPause");
		// Playback never survives a pause: the player is released and the icon reset, so the next
		// play builds a new player.
		imgButtonPlay.setImageResource(R.drawable.play);
		releaseMediaPlayer();
		// A deleted recording is not written back with its note.
		if(!deleteRequested) {
			saveNoteIfNeeded();
		}
		// Records through Utils that the app was last resumed now.
		Utils.setLastResumedNow(this);
		super.onPause();
	}
	
	private void saveNoteIfNeeded() {
		String newNote = editText.getText().toString();		
		// Saves only when the editor text differs from the stored note and is not an empty string
		// over a null note; e.g. note null with an empty editor saves nothing, while note "a" with
		// an empty editor saves "".
		if(recording != null
				&&  newNote != null
				&&  !newNote.equals(recording.getNote()) 
				&&  (!newNote.isEmpty()  ||  recording.getNote() != null)
				) { //update note		
			recording.setNote(newNote);
			try {
				recordManager.updateRecordingMetadata(recording);
				Intent intent = new Intent(Actions.RECORDING_UPDATED);
				intent.putExtra(Extras.RECORDING, recording);
				intent.putExtra(Extras.RECORDING_POSITION, recPosition);
				sendBroadcast(intent);
				debugLog("broadcast on update sent");
				Toast.makeText(getBaseContext(), getString(R.string.text_toast_note_saved), Toast.LENGTH_SHORT).show();
				// Removing the extra keeps the intent from carrying the old note afterwards.
				getIntent().removeExtra(Extras.RECORDING);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		debugLog("onDestroy");
		// Releases again in case onPause did not, then unregisters the receiver registered in
		// onCreate.
		releaseMediaPlayer();
		unregisterReceiver(mediaChangeListener);
		super.onDestroy();
	}
	
	 /**
	  * Polls a single MediaPlayer on a background thread until stopWatching is called, posting
	  * positions to the seek bar on the UI thread.
	  */
	 private class PlayWatch implements Runnable {
		 private MediaPlayer mp;
		 int progress = 0;
		 /**
		  * Set from the UI thread by stopWatching and read by the polling loop.
		  */
		 private boolean stopWatching = false;
		 public PlayWatch(MediaPlayer mplayer) {
			 mp = mplayer;
		 }
		 
		 @Override
		 public void run() {
			 boolean isPlaying = false;
			 
			 // Each pass reads isPlaying, posts an update if playing and not dragged, then sleeps
			 // 150 ms.
			 while(!stopWatching) {					 
				try {
					// An IllegalStateException here is logged and isPlaying keeps its last value.
					isPlaying = mp.isPlaying();
				} catch (IllegalStateException ie) {
					Log.e(LOG_TAG, "IllegalStateException on MediaPlayer isPlaying(). " + ie.getMessage());
				}
				 if(mp != null  &&  isPlaying  &&  !seekBarTouched) {
					 runOnUiThread(
						new Runnable() {								
							@Override
							public void run() {
								// Re-checked on the UI thread because the player may have stopped
								// or been released between posting and running.
								progress = stopWatching || mp == null || !mp.isPlaying() ? 0 : mp.getCurrentPosition();
								// A position of 0 or beyond the duration leaves the bar unchanged.
								if(progress != 0  &&  progress <= mp.getDuration()) {
									seekBar.setProgress(progress);
								}
							}
						}
					);
				 }
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }
		 }
		 
		 public void stopWatching() {
			 stopWatching = true;
		 }
		 
		 public void setSeekBar() {
			 // Used after a layout swap to move the new seek bar to the player's current position.
			 seekBar.setProgress(mp.getCurrentPosition());
		 }
	}
	 
	@Override
	public void onMediaChange(String action) {
		// Any media change action closes the player screen.
		onStop();
		finish();		
	}
	 
	 protected void showDeleteDialog() {
		 AlertDialog.Builder builder =
				 	Utils.getDialogBuilder(this)
					 	 .setMessage(getString(R.string.dialog_delete_recording))
					 	 .setPositiveButton(getString(R.string.button_postive), new DialogInterface.OnClickListener() {
					 		@Override
							public void onClick(DialogInterface dialog, int which) {
					 			try {
					 				// Set before deleting, so finish() leads to an onPause that
					 				// skips the note save.
					 				deleteRequested = true;
					 				recordManager.deleteRecording(recording);				 								 				
					 				finish();
					 				Toast.makeText(getApplicationContext(), getString(R.string.text_toast_rec_deleted), Toast.LENGTH_SHORT).show();
					 			} catch (ServiceException e) {
									Utils.showErrorNotification(thisContext(), e.getUserMessage());
								}
							}
					 	 })
					 	 .setNegativeButton(getString(R.string.button_cancel), null);
		 builder.create().show();
	 }
	 
	 /**
	  * Inside anonymous listeners this is the listener, so the activity is returned through this
	  * method.
	  */
	 private Context thisContext() {
		 return this;
	 }
	 
	 protected void showRenameDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.input, null);
		final EditText inputText = (EditText) dialogView.findViewById(R.id.editText);
		inputText.setText(recording.getName());
		// The cursor goes to the end of the current name, or to 0 when it is empty.
		inputText.setSelection(TextUtils.isEmpty(recording.getName()) ? 0 : recording.getName().length());
		
		AlertDialog.Builder builder =  Utils.getDialogBuilder(this)
				 	 .setView(dialogView)
					 .setTitle(getString(R.string.title_dialog_rename_recording))
					 .setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 try {
							 	String name = inputText.getText().toString();
							 	// An empty name closes the dialog without renaming.
							 	if(!TextUtils.isEmpty(name)) {
							 		debugLog("renaming recording");
							 		boolean success = recordManager.renameRecording(recording, name);
							 		if(success) {
							 			textName.setText(name);
								 		recording.setName(name);						 			
							 		}
							 		// The broadcast, with the new name, is sent only when
							 		// renameRecording reported success.
							 		Intent intent = new Intent(Actions.RECORDING_RENAMED);
							 		intent.putExtra(Extras.RECORDING, recording);
							 		intent.putExtra(Extras.RECORDING_NEWNAME, name);
							 		// The list position identifies the recording when known;
							 		// otherwise its recording start time is sent.
							 		if(recPosition > -1) {
							 			intent.putExtra(Extras.RECORDING_POSITION, recPosition);
							 		} else {
							 			intent.putExtra(Extras.RECORDING_STARTMILIS, recording.getRecordingStart());
							 		}
							 		if(success) {
							 			sendBroadcast(intent);
							 		}
							 	}
							} catch (ServiceException e) {
								Utils.showErrorNotification(thisContext(), e.getUserMessage());
							}
						 }
					 })
					 .setNegativeButton(getString(R.string.button_cancel), null);
		builder.create().show();
	 }
	 
	 private void createContact() {
		// SHOW_OR_CREATE_CONTACT with a tel: URI built from the editor text opens the contacts app
		// on that number.
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + editText.getText().toString()));
		startActivity(intent);	 
	}
	 
	private void shareNote() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The subject joins the note title with the recording's date and time; the body is the
		// editor text.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.title_dialog_save_note) + ", " +  recording.getDateAndTime(this));
		sendIntent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}
	
	private boolean isRecQualityTipNeeded() {
		// The tip is needed only when the record source preference is not VOICE_CALL, the tip was
		// not shown before, and a compatibility check timestamp above 0 is stored.
		return !Settings.getStringPref("RECORD_SOURCE", String.valueOf(MediaRecorder.AudioSource.MIC), this).equals(String.valueOf(MediaRecorder.AudioSource.VOICE_CALL))
				&&  !Settings.getBooleanPref("SHOWED_TIP_REC_QUALITY", false, ctx)
				&&  Settings.getLongPref("COMPATIBILITY_CHECK_TIMESTAMP", 0L, this) > 0;
	}
	
	private void showRecQualityTip() {
		Utils.showSimpleAlertDialog(this,
				String.format(getString(R.string.dialog_recording_capability_warning), Build.MANUFACTURER + " - " + Build.MODEL),
				getString(R.string.button_ok),
				getString(R.string.title_important_note) + " " + Build.MANUFACTURER,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if(mMediaPlayer != null  &&  paused) {
							unPause();
						}						
					}
				});
		// Marked as shown at once, so the tip appears at most once.
		Settings.setBooleanPref("SHOWED_TIP_REC_QUALITY", true, this);
	}
	 
	 private void debugLog(String msg) {
			// Debug output is written only when C.debugMode is set.
			if(C.debugMode) Log.d(LOG_TAG, msg);
		}
	 
	 private void errorLog(Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
}
