/*
 * Builds a non-cancelable alert with a feedback message and three buttons, each routed to one
 * ConfirmationListener method: positive to onVote, negative to onLater, neutral to onCancel. One
 * click handler serves all three buttons and switches on the button id. With a null listener, a
 * click only closes the dialog.
 */
package com.prilano.talkingkote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prilano.talkingkote.R;

//to create dialogs in a standard-style
public class FeedbackFactory {
	
	public static Dialog getDialog(Context context, final ConfirmationListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEUTRAL:
						if (listener != null) listener.onCancel(dialog);
						break;
					case Dialog.BUTTON_NEGATIVE:
						if (listener != null) listener.onLater(dialog);
						break;
					case Dialog.BUTTON_POSITIVE:
						if (listener != null) listener.onVote(dialog);
						break;
				}
			}
		};
		
		// setCancelable(false) blocks the back key and outside touches, so one of the three
		// buttons is the only way out.
		return builder
				.setCancelable(false)
				.setMessage(R.string.feedback_message)
				.setNegativeButton(R.string.feedback_btn_later, onClickListener)
				.setPositiveButton(R.string.feedback_btn_vote, onClickListener)
				.setNeutralButton(R.string.feedback_btn_cancel, onClickListener)
				.create();
	}	
	
	public interface ConfirmationListener {
		void onVote(DialogInterface dialog);
		void onLater(DialogInterface dialog);
		void onCancel(DialogInterface dialog);
	}
}
