/*
 * A ProgressDialog that tells an optional listener only when its window loses focus, then lets the
 * base class handle the change. It also consumes search key presses and releases.
 */
package com.prilano.talkingkote.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class CustomProgressDialog extends ProgressDialog {
	
	private OnWindowFocusChangeListener mWindowFocusChangeListener;

	public CustomProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus is never forwarded, so a listener only ever sees hasFocus == false;
		// InstallationProgressFactory treats that as a cancel.
		if (!hasFocus && mWindowFocusChangeListener != null) {
			mWindowFocusChangeListener.onWindowFocusChange(hasFocus);			
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener listener) {
		mWindowFocusChangeListener = listener;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
		
		return super.onKeyUp(keyCode, event);
	}
	
	public interface OnWindowFocusChangeListener {
		void onWindowFocusChange(boolean hasFocus);
	}
}
