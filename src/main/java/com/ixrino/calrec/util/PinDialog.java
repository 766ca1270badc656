/*
 * Shows two PIN dialogs from one layout. One asks for the existing PIN and checks it through
 * Utils. The other sets a new PIN or changes the current one, and stores the PIN's String.hashCode
 * as text under the "PIN" preference. The results go to an OnPinResultListener. Each show method
 * inflates a fresh view and overwrites the shared pinDialog field, which the click handlers later
 * dismiss or cancel.
 */
package com.ixrino.calrec.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;

public class PinDialog {
	private Context context;
	private AlertDialog pinDialog;
	private EditText pinEditText;
	private Button confirmButton;
	private OnPinResultListener listener;
	/**
	 * When true, a wrong PIN in showPinConfirmation leaves the dialog open so the user can retry.
	 */
	private boolean dontDismissOnFailure;
	
	public static interface OnPinResultListener {
		void onCorrectAction();
		void onFailure();
		void onCancel();
	}
	
	public PinDialog(Context context, OnPinResultListener onCorrectActionListener) {
		this.context = context;
		this.listener = onCorrectActionListener;
	} 
	
	/**
	 * Displays dialog for input of recordings access pin.
	 */
	public void showPinConfirmation()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_pin, null);
		
		// The confirmation dialog needs only editTextC, so the two new-PIN fields and the cancel
		// button are hidden.
		view.findViewById(R.id.editTextA).setVisibility(View.GONE);
		view.findViewById(R.id.editTextB).setVisibility(View.GONE);
		view.findViewById(R.id.buttonCancel).setVisibility(View.GONE);
		confirmButton = (Button) view.findViewById(R.id.buttonSave);
		confirmButton.setText(R.string.button_ok);
		confirmButton.setEnabled(true);
		
		pinEditText = (EditText) view.findViewById(R.id.editTextC);
		
		// The keyboard's Done action runs the same check as tapping OK.
		pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consume = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmButton.performClick();
					consume = true;
				}
				return consume;
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pinConfirmed has already shown a toast, told the listener and possibly dismissed
				// the dialog. Here the field is only cleared and marked with an error for a retry.
				if (!pinConfirmed()) {
					pinEditText.setText(null);
					String s = context.getString(R.string.toast_incorrect_pin);
					pinEditText.setError(Html.fromHtml("<font color='black'>"+s+"</font>"));
				} else {
					pinDialog.dismiss();
				}
			}
		});
		
		AlertDialog.Builder pinBuilder = Utils.getDialogBuilder(context);
		pinBuilder.setTitle(context.getString(R.string.title_dialog_pin_protection));
		pinBuilder.setView(view);
		// Runs when the user cancels, for example with Back. The dismiss calls in this class do
		// not trigger it.
		pinBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		
		// pinDialog is assigned only here, so the click handlers above must not run before show
		// returns.
		pinDialog = pinBuilder.show();
		pinEditText.performClick();
		/* show the soft keyboard */
		pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	}
	
	
	/**
	 * Handler for confirming the PIN entered
	 */
	private boolean pinConfirmed() {
		boolean correct = false;
		if (!Utils.verifyRecordingPIN(context, pinEditText.getText().toString())) {
			Toast.makeText(context, R.string.toast_incorrect_pin, Toast.LENGTH_SHORT)
					.show();
			listener.onFailure();
			// By default a single wrong PIN closes the dialog. setDontDismissOnFailure keeps it
			// open.
			if(!dontDismissOnFailure) {
				pinDialog.dismiss();
			}
		} else {
			if (listener != null) {
				listener.onCorrectAction();
			}
			correct = true;
		}
		return correct;
	}
	
	
	/**
	 * Returns this so it can be chained before showPinConfirmation.
	 */
	public PinDialog setDontDismissOnFailure() {
		dontDismissOnFailure = true;
		return this;
	}
	
	
	public void showSetPin()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_pin, null);
		final EditText editA = (EditText) view.findViewById(R.id.editTextA);
		final EditText editB = (EditText) view.findViewById(R.id.editTextB);
		final EditText editC = (EditText) view.findViewById(R.id.editTextC);
		final Button save = (Button) view.findViewById(R.id.buttonSave);
		Button cancel = (Button) view.findViewById(R.id.buttonCancel);
		
		boolean isPinSet = Utils.isPINSet(context);
		// The stored value is the decimal text of the PIN's hashCode: "1234" is stored as
		// "1509442".
		final String pinHash = Settings.getStringPref("PIN", null, context);
		TextWatcher textWatcher;
		
		// New-PIN mode: editA and editB must both be non-empty and equal. editC is hidden.
		if (!isPinSet)
		{
			editA.setHint(R.string.dialog_msg_enter_new_pin);
			editB.setHint(R.string.dialog_msg_confirm_pin);
			
			editC.setVisibility(View.GONE);
			
			textWatcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{}
				
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{}
				
				@Override
				public void afterTextChanged(Editable editable)
				{
					if (!TextUtils.isEmpty(editA.getText())
							&& !TextUtils.isEmpty(editB.getText())
							&& editA.getText().toString().equals(editB.getText().toString()))
						save.setEnabled(true);
					else
						save.setEnabled(false);
				}
			};
		}
		else
		{
			// Change mode: editA must hash to the stored value, and the new PIN in editB must
			// equal its confirmation in editC. For example, a stored "1509442" accepts editA
			// "1234".
			textWatcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{}
				
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{}
				
				@Override
				public void afterTextChanged(Editable editable)
				{
					if (!TextUtils.isEmpty(editA.getText())
							&& !TextUtils.isEmpty(editB.getText())
							&& !TextUtils.isEmpty(editC.getText())
							&& editB.getText().toString().equals(editC.getText().toString())
							&& String.valueOf(editA.getText().toString().hashCode()).equals
								(pinHash))
					{
						save.setEnabled(true);
					}
					else
					{
						save.setEnabled(false);
					}
				}
			};
		}
		
		// A single watcher on all three fields re-checks the whole form after any edit.
		editA.addTextChangedListener(textWatcher);
		editB.addTextChangedListener(textWatcher);
		editC.addTextChangedListener(textWatcher);
		
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Toast.makeText(context, R.string.toast_pin_saved, Toast.LENGTH_SHORT).show();
				// In both modes editB holds the new PIN, so its hash is what gets stored.
				Settings.setStringPref("PIN", String.valueOf(editB.getText().toString()
						.hashCode()), context);
				pinDialog.cancel();
				
				if (listener != null) {
					listener.onCorrectAction();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pinDialog.cancel();
			}
		});
		
		// This builder sets no cancel listener, so cancelling the set-PIN dialog never calls
		// listener.onCancel.
		AlertDialog.Builder pinBuilder = new AlertDialog.Builder(context).setView(view)
				.setTitle(R.string.title_dialog_set_pin);
		pinDialog = pinBuilder.show();
	}
	
	
}
