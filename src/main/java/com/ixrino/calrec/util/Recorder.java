/*
 * Records phone calls and manual audio into a new file through one MediaRecorder, and turns each
 * session into a Recording that holds the file path and the start and end times. Both public start
 * methods go through the private startRecording. It may raise the call volume, chooses the encoder
 * by core count, gets the file from RecordManager, then prepares and starts. A failure there runs
 * cleanUp, which releases the recorder, restores the volume and passes the file to deleteFile.
 * stopRecording first ends the amplitude thread, which polls the same recorder, and then stops and
 * releases the recorder.
 */
package com.ixrino.calrec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;

import java.io.File;
import java.io.IOException;

public class Recorder implements ICallRecorder{
	private static final String LOG_TAG = "Recorder";

    private MediaRecorder mediaRecorder;
    private File audioFile;
    private boolean isRecording = false;
    private static Recorder recorder;
    private static RecordManager recordManager;
    private Recording recording;
    private static Context context;
    private AmplitudeSender amplitudeSender;
    private Thread amplitudeSenderThread;
    private AudioManager audioManager;
    private int originalVolume;

    /**
     * Creates the shared instance on the first call only. Every call replaces the static context
     * and RecordManager, so all later work uses the most recent caller's context.
     */
    public static Recorder getInstance(Context context) {
        if (recorder == null) {
            recorder = new Recorder();
        }
        Recorder.context = context;
        recordManager = RecordManager.getInstance(context);
        return recorder;
    }

    /**
     * Starts a call recording with the source stored in RECORD_SOURCE, which defaults to the
     * microphone. If that throws ServiceException, it retries once with the microphone.
     * RECORD_SOURCE is rewritten to the microphone only after that retry succeeds, and a failed
     * retry propagates to the caller.
     */
    @Override
    public boolean startRecording() throws ServiceException {
    	boolean started = false;
        String source = Settings.getStringPref("RECORD_SOURCE", Integer.toString(MediaRecorder.AudioSource.MIC), context);
        int audioSource = Integer.parseInt(source); 
		try {
			started = startRecording(new Recording(Recording.TYPE_CALL), 
					audioSource, false);
			debugLog("started ? " + started);
		}
		catch (ServiceException se) {
			// The failed attempt has already cleaned up, so mediaRecorder is null here and only
			// the volume restore and the deleteFile call repeat.
			cleanUp();
			
			// src change, try again
			started = startRecording(new Recording(Recording.TYPE_CALL), 
					MediaRecorder.AudioSource.MIC, false);
			Settings.setStringPref("RECORD_SOURCE", 
					Integer.toString(MediaRecorder.AudioSource.MIC), context);
		}
		return started;
    }

    /**
     * Manual audio always uses the microphone and asks for amplitude broadcasts.
     */
    @Override
    public boolean startAudioRecording() throws ServiceException {
        return startRecording(new Recording(Recording.TYPE_MANUAL),
        		MediaRecorder.AudioSource.MIC, true);
    }

    /**
     * Returns true once the recorder has started and the Recording holds its path. A failure in
     * file creation, prepare or start runs cleanUp and throws ServiceException with code 1.
     */
    @SuppressLint("InlinedApi")
	private boolean startRecording(Recording record, int audioSource, 
			boolean sendAmplitudes) 
    		throws ServiceException {
        boolean result = false;

        debugLog("starting recording... isRecording? " + isRecording);
        
        // The current call volume is saved before it is raised. stopRecording, or cleanUp after a
        // failed start, restores it only if this preference is still on at that point.
        if (Settings.getBooleanPref("MAXIMIZE_CALL_VOLUME", false, context)) {
        	adjustAudioSettings();
        }

        recording = record;
        mediaRecorder = new MediaRecorder();

        if (mediaRecorder != null) {
            debugLog("media recorder constructed, was null");
            mediaRecorder.setAudioSource(audioSource);
            debugLog("audio source set:" + audioSource);
            // MediaRecorder requires this order: source, then output format, then encoder.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            debugLog("output format set:" + MediaRecorder.OutputFormat.THREE_GPP);
            debugLog("Build sdk version:" + Build.VERSION.SDK_INT);
            
            // AMR_WB needs at least 2 cores when record.isAudioRecord() is true and at least 4
            // otherwise; any other case gets DEFAULT. For example, a 2-core device gets AMR_WB
            // only when isAudioRecord() is true.
            int audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
            if (record.isAudioRecord()) {
            	if (Utils.getNumCores(context) >= 2) {
            		audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
            	}
            }
            else {
	            if (Utils.getNumCores(context) >= 4) {
	            	audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
	            }
            }
            mediaRecorder.setAudioEncoder(audioEncoder);
            
            try {
                audioFile = recordManager.getNewRecordFile(record.getRecType());
                debugLog("created audio file:" + audioFile.getAbsolutePath());
            } catch (ServiceException e) {
                Log.e(LOG_TAG, "sdcard access error");
                // No file of this attempt exists, so cleanUp must not delete the previous one.
                audioFile = null;
                cleanUp();
                throw new ServiceException(e.getUserMessage(), 1);
            }
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            try {
                // prepare must come before start, and the start time is taken right after start
                // returns.
                mediaRecorder.prepare();
                mediaRecorder.start();
                recording.setRecordingStart(System.currentTimeMillis());
                
                debugLog("recording started, time now:" + System.currentTimeMillis());

                isRecording = true;
                
                if (sendAmplitudes || C.debugMode) {
                	sendAmplitudes();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Each failure branch stores the failing source in FAILED_AUDIOSOURCE and throws
                // the same message.
                Settings.setIntPref("FAILED_AUDIOSOURCE", audioSource, context);
                throw new ServiceException(context.getString(R.string.exc_recording_start_failed), 
                		1);
            } catch (IOException e) {
                e.printStackTrace();
                Settings.setIntPref("FAILED_AUDIOSOURCE", audioSource, context);
                throw new ServiceException(context.getString(R.string.exc_recording_start_failed), 
                		1);
            } catch (Exception e) {
                e.printStackTrace();
                Settings.setIntPref("FAILED_AUDIOSOURCE", audioSource, context);
                throw new ServiceException(context.getString(R.string.exc_recording_start_failed), 
                		1);
            }finally {
                // Runs on every exit from the try. isRecording is set only after start succeeds,
                // so a failed start always reaches cleanUp here.
                if (!isRecording) {
                    debugLog("failed audio source pref set:" 
                            + Settings.getIntPref("FAILED_AUDIOSOURCE", C.DefValue.FAILED_AUDIOSOURCE, context));
                    cleanUp();
                }
            }
            // audiosourceis ok
            Utils.addCount("STATS_AUDIOSOURCE" + audioSource, context);
            debugLog("added count for audioSource:" + "STATS_AUDIOSOURCE" + audioSource);
            // Only a started recording gets this far. The count key above is the prefix plus the
            // source number, for example STATS_AUDIOSOURCE1 for source 1.
            recording.setPathToRecord(audioFile.getAbsolutePath());
            debugLog("recording start time set:" + recording.getRecordingStart());
            result = true;
        }
        return result;
    }
    
    /**
     * Saves the current voice-call volume and sets the stream to its maximum, with flag 0 so no
     * volume UI is shown. For example, with a maximum of 5 and a current level of 3,
     * originalVolume becomes 3 and the stream goes to 5.
     */
    private void adjustAudioSettings() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
    }
    
    private void returnAudioSettings() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
    }

    /**
     * Undoes a partial start. stop() throws IllegalStateException if the recorder never started;
     * that is caught, and release and nulling run either way, so a repeated call skips this block.
     */
    private void cleanUp() {
        debugLog("cleanup..");
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        // The raised call volume is restored, so a retry saves the user's level again.
        if (Settings.getBooleanPref("MAXIMIZE_CALL_VOLUME", false, context)) {
        	returnAudioSettings();
        }
        recordManager.deleteFile(audioFile);
    }

    /**
     * Returns null when nothing is recording. If stop fails, the recorder is still released, no
     * end time is set, and ServiceException is thrown.
     */
    @Override
    public Recording stopRecording() throws ServiceException{

        Recording recordingResult = null;

        if (isRecording) {
        	// The amplitude loop reads mediaRecorder, so it is told to stop first and is waited for.
        	// The loop ends at its next check, up to updateMilis later.
        	if (amplitudeSender != null && amplitudeSender.isSending()) {
        		amplitudeSender.stopSending();
        		try {
        			amplitudeSenderThread.join();
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
        		amplitudeSender = null;
        		amplitudeSenderThread = null;
        	}
            try {
                mediaRecorder.stop();
                recording.setRecordingEnd(System.currentTimeMillis());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                throw new ServiceException(context.getString(R.string.exc_recording_start_failed),
                		1);
            }
            catch (RuntimeException re) {
                re.printStackTrace();
                throw new ServiceException(context.getString(R.string.exc_recording_start_failed),
                		1);
            } finally {
                // Cleared, released and the volume restored even when stop() throws.
                isRecording = false;
                mediaRecorder.release();
                if (Settings.getBooleanPref("MAXIMIZE_CALL_VOLUME", false, context)) {
                	returnAudioSettings();
                }
            }
            debugLog("new recording duration milis:" + recording.getDurationMilis());
            recordingResult = recording;
        }
        return recordingResult;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * Polls every 200 ms on its own thread; the handles are kept so stopRecording can end the
     * thread and join it.
     */
    private void sendAmplitudes() {
    	amplitudeSender = new AmplitudeSender(200);
    	amplitudeSenderThread = new Thread(amplitudeSender);
    	amplitudeSenderThread.start();
    }
    
    /**
     * Reads getMaxAmplitude, which gives the peak since the previous read, and broadcasts it with
     * the AMPLITUDE extra in RECORDING_RUNNING. The volatile flag lets the loop see a stop written
     * on another thread.
     */
    private class AmplitudeSender implements Runnable {
    	
    	private volatile boolean sending = true;
    	private Intent ampIntent;
    	private int updateMilis = 200;
    	private int amplitude = 0;

		// milliseconds
		public AmplitudeSender(int updateMilis) {
			ampIntent = new Intent(Actions.RECORDING_RUNNING);
			this.updateMilis = updateMilis;
		}

		// sending starts true, so a stop that comes before the thread runs still ends it.
		@Override
		public void run() {
			while (sending) {
				// The same Intent is reused for every broadcast, so the old value is removed
				// before the new one is put.
				if (ampIntent.hasExtra(Extras.AMPLITUDE)) {
					ampIntent.removeExtra(Extras.AMPLITUDE);
				}
				amplitude = mediaRecorder.getMaxAmplitude();
				debugLog("sending:" + amplitude);
				
				ampIntent.putExtra(Extras.AMPLITUDE, amplitude);
				context.sendBroadcast(ampIntent);
				
				try {
					Thread.sleep(updateMilis);
				} catch (InterruptedException e) {
					// An interrupt only cuts this wait short; the loop keeps going until sending
					// is false.
					e.printStackTrace();
				}
			}
		}
		
		public void stopSending() {
			sending = false;
		}
		
		public boolean isSending() {
			return sending;
		}
    }
    
    private void debugLog(String msg) {
		if (C.debugMode) {
			Log.d(LOG_TAG, msg);
		}
	}
}
