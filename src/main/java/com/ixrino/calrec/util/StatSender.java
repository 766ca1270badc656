/*
 * Posts statistics as a URL-encoded form body. When a send fails, it retries every ten minutes
 * (1000*60*10 ms) on a static Handler. sendOnce makes the first attempt and stores the URL and
 * fields, which the retry Runnable reads. A later failure therefore replaces the stored request.
 */
package com.ixrino.calrec.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.net.HttpRequest;
import com.ixrino.net.forms.FormField;

import java.net.URLEncoder;
import java.util.List;

// singleton
public class StatSender {
	private static StatSender sender;
	private static final String LOG_TAG = "com.ixrino.calrec.util.StatSender";
	
	private List<FormField> fields;
	private String formUrl;
	private static final long RECURR_SEND_MILIS = 1000*60*10;
	private static Handler handler = new Handler();
	
	public static StatSender getInstance() {
		if (sender == null) {
			sender = new StatSender();
		}
		return sender;
	}

	// send ONCE
	// if fails, activate handler to sen recurrently
	public void sendOnce(String formUrl, List<FormField> fields) {
		try {
			sendData(formUrl, fields);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to send data: " + e.getMessage() + ". Trying again in " + RECURR_SEND_MILIS);
			
			// put into recurrent send
			this.formUrl = formUrl;
			this.fields = fields;
			handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
		}
	}
	
	/**
	 * Joins id=value pairs with &, encoding only the values as UTF-8. For example, fields a="x y"
	 * and b="1" give a=x+y&b=1. An empty URL or an empty field list sends nothing and returns
	 * null.
	 */
	public String sendData(String formUrl, List<FormField> fields) 
			throws Exception {
		String response = null;
		if (!TextUtils.isEmpty(formUrl)) {
			if (fields != null
					&& !fields.isEmpty()) {
				StringBuffer dataBuffer = new StringBuffer();
				for (FormField formField : fields) {
					dataBuffer.append(
							((dataBuffer.length() == 0) ? "" : "&") 
							+ formField.getId() + "=" + 
							URLEncoder.encode(formField.getStatData(),
									"UTF-8"));
				}
				HttpRequest mReq = new HttpRequest();
				response = mReq.sendPost(formUrl, dataBuffer.toString());
			}
			else {
				// no data to send
				Log.e(LOG_TAG, "No form data to send.");
			}
		}
		return response;
	}

	/**
	 * Any exception schedules another attempt; success removes any pending posts.
	 */
	Runnable senderRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				sendData(StatSender.this.formUrl, StatSender.this.fields);
				handler.removeCallbacks(senderRunnable);
			} catch (Exception e) {
				handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
			}
		} 
	};
}
