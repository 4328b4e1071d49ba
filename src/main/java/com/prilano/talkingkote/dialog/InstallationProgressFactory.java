/*
 * Creates a horizontal progress dialog wired to the InstallationManager singleton. The manager's
 * progress callbacks become dialog text and a 0–100 bar, and its outcomes become calls on the
 * caller's InstallationProgressListener. The manager listener is registered at once, before the
 * dialog is shown. The Cancel button, a back-key cancel and loss of window focus each first clear
 * that registration, so no more progress reaches the dialog, then notify the caller: onAbort for
 * the button, onCancel otherwise.
 */
package com.prilano.talkingkote.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.install.InstallationManager;

//to create dialogs in a standard-style
public class InstallationProgressFactory {

	public static Dialog getDialog(final Context context, final InstallationProgressListener listener) {
		final InstallationManager installationManager = InstallationManager.getInstance(context);
		final CustomProgressDialog progressDialog =  new CustomProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMessage("");
		// With max 100, the manager's progress value acts as a percentage; for example, 40 fills
		// 40% of the bar.
		progressDialog.setMax(100);

		progressDialog.setButton(Dialog.BUTTON_NEUTRAL, 
				context.getString(R.string.installation_progress_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						installationManager.setInstallationProgressListener(null);
						listener.onAbort();						
					}
				});

		installationManager.setInstallationProgressListener(new InstallationManager.InstallationProgressListener() {

			@Override
			public void onProgress(InstallationManager.InstallationState state,	int progress) {
				// A state outside the four cases below leaves message null.
				String message = null;
				switch (state) {
					case DOWNLOADING_ANIM:
						message = context.getString(R.string.installation_progress_downloading_anim);
						break;
					case DOWNLOADING_JOKES:
						message = context.getString(R.string.installation_progress_downloading_jokes);
						break;
					case UNPACKING_ANIM:
						message = context.getString(R.string.installation_progress_unpacking_anim);
						break;
					case UNPACKING_JOKES:
						message = context.getString(R.string.installation_progress_unpacking_jokes);
						break;
				}

				progressDialog.setMessage(message);
				progressDialog.setProgress(progress);
			}

			@Override
			public void onFinish(boolean isSuccess) {
				// A failed finish goes to onAbort, the same call the Cancel button makes, so the
				// caller gets the same signal for both.
				if (isSuccess) {
					listener.onSuccess();
				} else {
					listener.onAbort();
				}
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				installationManager.setInstallationProgressListener(null);
				listener.onCancel();
			}
		});

		progressDialog.setOnWindowFocusChangeListener(new CustomProgressDialog.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChange(boolean hasFocus) {
				// CustomProgressDialog forwards only focus loss, so this branch runs whenever
				// another window takes focus, and that is handled exactly like a back-key cancel.
				if (!hasFocus) {
					installationManager.setInstallationProgressListener(null);
					listener.onCancel();
				}
			}
		});
		
		return progressDialog;
	}
	
	
	public interface InstallationProgressListener {
		void onSuccess();
		void onAbort();
		void onError();
		void onCancel();		
	}
}
