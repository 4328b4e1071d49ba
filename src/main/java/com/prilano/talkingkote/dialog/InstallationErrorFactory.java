/*
 * Builds, but does not show, the error dialog. Both ways out, its one button and cancelling, end
 * in InstallationErrorListener.onCancel, so the caller handles a single outcome.
 */
package com.prilano.talkingkote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilano.talkingkote.R;

//tells that the installation failed; its only way out is cancel
public class InstallationErrorFactory {

	public static Dialog getDialog(Context context, final InstallationErrorListener listener) {
		return new AlertDialog.Builder(context)
				.setMessage(R.string.installation_error_message)
				.setNegativeButton(R.string.installation_progress_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(dialog);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Without this, dismissing with back would leave the listener uncalled.
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(dialog);
					}
				})
				.create();
	}

	public interface InstallationErrorListener {
		void onCancel(DialogInterface dialog);
	}
}
