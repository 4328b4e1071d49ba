/*
 * Builds an ongoing notification whose custom layout shows an icon, a message, a determinate
 * progress bar and a percent label. The static factory creates the object and then fills its
 * remote views through the private setters. Because those setters are private, outside code
 * changes the shown progress only by building a new notification through the factory.
 */
package com.prilano.talkingkote.install;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.prilano.talkingkote.R;

class ProgressNotification extends Notification {
	
	/**
	 * The bar's maximum, so progress values are percentages: 42 fills 42 of 100 steps.
	 */
	private static final int MAX_PROGRESS = 100; 
	
	public ProgressNotification(PendingIntent pi, long when){
		super();
		contentIntent = pi;
		this.when = when;
		icon = R.drawable.notification_icon;
		// The ongoing and no-clear flags keep the user from dismissing the notification while it
		// is shown.
		flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		// Devices below Gingerbread get the older layout. The setters below address the same view
		// ids in either layout.
		int layout = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? R.layout.progress_notification : R.layout.progress_notification_2; 
		contentView = new RemoteViews(pi.getTargetPackage(), layout);
		contentView.setImageViewResource(R.id.icon, icon);
	}
	
	private void setProgress (int progress, int maxProgress) {
		// RemoteViews calls setMax and setProgress by name on the progress bar when the view is
		// applied. The maximum is set first so the progress falls within range.
		contentView.setInt(R.id.notificationProgress, "setMax", maxProgress);
		contentView.setInt(R.id.notificationProgress, "setProgress", progress);
	}
	
	private void setIndeterminate (boolean indeterminate) {
		contentView.setBoolean(R.id.notificationProgress, "setIndeterminate", indeterminate);
		// An indeterminate bar has no meaningful percent, so the label is hidden. INVISIBLE keeps
		// its space in the layout.
		contentView.setViewVisibility(R.id.percents, indeterminate ? View.INVISIBLE : View.VISIBLE);
	}
	
	private void setText(String text) {
		contentView.setTextViewText(R.id.notificationMessage, text);
	}	
	
	private void setPercentsString(String percents) {
		contentView.setTextViewText(R.id.percents, percents);
	}
	
	public static final ProgressNotification getProgressNotification(PendingIntent pi, int progress, 
			String message, String percentsString, long when) {
		ProgressNotification notification = new ProgressNotification(pi, when);
		notification.setIndeterminate(false);
		notification.setProgress(progress, MAX_PROGRESS);
		notification.setText(message);
		notification.setPercentsString(percentsString);
		return notification;
	}
	
}
