/*
 * Builds, but does not show, a message dialog with agree and disagree buttons, and routes each way
 * of leaving it to one ConfirmationListener method.
 */
package com.prilano.talkingkote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilano.talkingkote.R;

//asks whether to download the animations and jokes
public class InstallationConfirmationFactory {

	public static Dialog getDialog(Context context, final ConfirmationListener listener) {
		// One click listener serves both buttons and tells them apart by which; any button other
		// than the positive one counts as disagree.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == Dialog.BUTTON_POSITIVE) {
					listener.onAgree(dialog);
				} else {
					listener.onDisagree(dialog);
				}
			}
		};

		return new AlertDialog.Builder(context)
				.setMessage(R.string.installation_confirmation_message)
				.setPositiveButton(R.string.installation_confirmation_agree, onClickListener)
				.setNegativeButton(R.string.installation_confirmation_disagree, onClickListener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the dialog, such as with back, reaches onCancel rather than
					// onDisagree.
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(dialog);
					}
				})
				.create();
	}

	public interface ConfirmationListener {
		void onAgree(DialogInterface dialog);
		void onDisagree(DialogInterface dialog);
		void onCancel(DialogInterface dialog);
	}
}
