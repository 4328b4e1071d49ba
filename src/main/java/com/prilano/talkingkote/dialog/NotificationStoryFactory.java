/*
 * Builds a full-screen, translucent, untitled dialog from the push_story_popup layout and puts the
 * story text in its message view. The OK and close buttons share the caller's listener, so both
 * clicks have the same effect. The dialog is not cancelable, so neither the back key nor an
 * outside touch closes it; the buttons only invoke that listener.
 */
package com.prilano.talkingkote.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilano.talkingkote.R;

public class NotificationStoryFactory {

	public static Dialog getNotificationStory(Activity context, View.OnClickListener okListener) {
		CustomDialog dialog = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		View content = LayoutInflater.from(context).inflate(R.layout.push_story_popup, null);
		dialog.setCancelable(false);
		dialog.setContentView(content);

		ImageButton cancel = (ImageButton) content.findViewById(R.id.close_button_dialog);
		
		Button ok 	   = (Button)	     content.findViewById(R.id.ok);
		TextView desc  = (TextView)      content.findViewById(R.id.message);
		
		desc.setText(R.string.story_text);

		ok.setOnClickListener(okListener);
		cancel.setOnClickListener(okListener);
		
		return dialog;
	}
}
