/*
 * A Dialog that passes every window focus change, gained or lost, to an optional listener before
 * the base handling runs, and consumes the search key on both press and release.
 */
package com.prilano.talkingkote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

public class CustomDialog extends Dialog {
	
	private OnWindowFocusChangeListener mWindowFocusChangeListener;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// With no listener set, this is skipped and the base class handles the change as usual.
		if (mWindowFocusChangeListener != null) {
			mWindowFocusChangeListener.onWindowFocusChange(hasFocus);			
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener listener) {
		mWindowFocusChangeListener = listener;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as handled, so the base Dialog never acts on a search
		// press.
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
