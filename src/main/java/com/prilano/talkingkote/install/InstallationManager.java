/*
 * Runs the content installation as a chain of four background stages and mirrors its progress in
 * notifications and an optional listener. startInstallation begins the animation download. Each
 * stage's listener, built by getProgressListener or getUnpackListener for that stage, starts the
 * next stage on success: the jokes download into sounds.zip, then unpacking animations.zip and
 * sounds.zip into the external files directory. The callbacks share mState, mDownloadTask and
 * mUnpackTask. After the last unpack both archives are deleted and a completion notification
 * appears; an error shows an error notification and leaves mState at ERROR until reset.
 */
package com.prilano.talkingkote.install;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.TalkingKoteActivity;

import java.io.File;

public class InstallationManager {
	
	/**
	 * Single instance created by the first getInstance call.
	 */
	private static InstallationManager sInstance;
	private Context mContext;
	private NotificationManager mNotificationManager;
	private static final String TAG = InstallationManager.class.getSimpleName();
	private InstallationProgressListener mInstallationListener;
	/**
	 * Time stamp shown on the progress notification; -1 means none is shown, so showProgress
	 * stamps the time once and later updates keep it.
	 */
	private long mWhen = -1; 
	/**
	 * Height of the default display, read once at construction and used to choose the animation
	 * package size.
	 */
	private final int mScreenHeight; 	
	private InstallationState mState = InstallationState.IDLE;
	private DownloadTask mDownloadTask;
	private UnpackTask mUnpackTask;
	
	/**
	 * Separate ids let the progress, completion and error notifications coexist and be cancelled
	 * one by one.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 1, COMPLETE_NOTIFICATION_ID = 2,
	                         ERROR_NOTIFICATION_ID = 3;
	private static final String FILE_ANIMATIONS = "animations.zip", FILE_SOUNDS = "sounds.zip";
	
	public static enum InstallationState {
		IDLE, DOWNLOADING_ANIM, UNPACKING_ANIM, DOWNLOADING_JOKES, UNPACKING_JOKES, ERROR
	}
	
	public static interface InstallationProgressListener {
		
		void onProgress(InstallationState state, int progress);
		
		void onError();
		
		void onFinish(boolean isSuccess);
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance; later calls ignore their
	 * context.
	 */
	public static synchronized InstallationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstallationManager(context);
		}
		
		return sInstance;
	}
	
	private InstallationManager(Context context) {
		// Keeping the application context means the singleton holds no activity.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		WindowManager winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		mScreenHeight = display.getHeight();
	}
	
	/**
	 * Starts stage one with the animation index URL and animations.zip in the external files
	 * directory as the target; the download task resumes a partial archive already there.
	 */
	public void startInstallation() {
		mDownloadTask = new AnimationsDownloadTask(mContext, mScreenHeight);
		mDownloadTask.startDownload(mContext.getString(R.string.api_base) + mContext.getString(R.string.api_animations_data),
				                    new File(mContext.getExternalFilesDir(null), FILE_ANIMATIONS).getAbsolutePath(),
				                    getProgressListener(InstallationState.DOWNLOADING_ANIM));
		mState = InstallationState.DOWNLOADING_ANIM;
		mUnpackTask = null;
	}
	
	/**
	 * Cancels whichever task is set; the state returns to IDLE only when that task reports the
	 * cancel through its listener.
	 */
	public void cancelInstallation() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
		}
		if (mUnpackTask != null) {
			mUnpackTask.cancel(false);
		}
	}
	
	public void setInstallationProgressListener(InstallationProgressListener listener) {
		mInstallationListener = listener;
	}
	
	public InstallationState getInstallationState() {
		return mState;
	}
	
	/**
	 * Returns to IDLE and clears the completion and error notifications, but leaves the progress
	 * notification and any running task alone.
	 */
	public void reset() {
		mState = InstallationState.IDLE;
		mNotificationManager.cancel(COMPLETE_NOTIFICATION_ID);
		mNotificationManager.cancel(ERROR_NOTIFICATION_ID);
	}
	
	/**
	 * True while either archive is still in the external files directory; only a finished final
	 * unpack deletes both.
	 */
	public boolean hasToInstall() {
		return new File(mContext.getExternalFilesDir(null), FILE_ANIMATIONS).exists() ||
		       new File(mContext.getExternalFilesDir(null), FILE_SOUNDS).exists();
	}
	
	/**
	 * Posts or updates the one progress notification with the stage text and a label such as 42%;
	 * only the four working stages have a text.
	 */
	private void showProgress(int progress, InstallationState state) {
		if (mWhen == -1) {
			mWhen = System.currentTimeMillis();
		}
		String progressStateText = null,
		       downloadingAnimText = mContext.getString(R.string.installation_progress_downloading_anim),
		       unpackingAnimText = mContext.getString(R.string.installation_progress_unpacking_anim),
		       downloadingJokesText = mContext.getString(R.string.installation_progress_downloading_jokes),
		       unpackingJokesText = mContext.getString(R.string.installation_progress_unpacking_jokes);
		switch (state) {
		case DOWNLOADING_ANIM:
			progressStateText = downloadingAnimText;
			break;
		case UNPACKING_ANIM:
			progressStateText = unpackingAnimText;
			break;
		case DOWNLOADING_JOKES:
			progressStateText = downloadingJokesText;
			break;
		case UNPACKING_JOKES:
			progressStateText = unpackingJokesText;
			break;
		}
		ProgressNotification notification =
				ProgressNotification.getProgressNotification(getProgressPendingIntent(), progress,
						progressStateText, String.format("%d%%", progress), mWhen);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, notification);
	}
	
	private void showCompleteNotification() {
		Notification notification = new Notification(R.drawable.notification_icon,
				                                     mContext.getString(R.string.installation_complete_ticker),
		                                             System.currentTimeMillis());
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.installation_complete_title),
				                        mContext.getString(R.string.installation_complete_text), getCompletePendingIntent());
		mNotificationManager.notify(COMPLETE_NOTIFICATION_ID, notification);
	}
	
	private void showErrorNotification() {
		Notification notification = new Notification(R.drawable.notification_icon,
                mContext.getString(R.string.installation_error_ticker),
                System.currentTimeMillis());
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.installation_error_title),
                mContext.getString(R.string.installation_error_text), getCompletePendingIntent());	
		mNotificationManager.notify(ERROR_NOTIFICATION_ID, notification);
	}
	
	/**
	 * Clearing the time stamp gives the next progress notification a fresh one.
	 */
	private void hideProgress() {
		mWhen = -1;
		mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);
	}
	
	private PendingIntent getProgressPendingIntent() {
		Intent intent = new Intent(mContext, TalkingKoteActivity.class);
		return PendingIntent.getActivity(mContext, 0, intent, 0);
	}
	
	private PendingIntent getCompletePendingIntent() {
		Intent intent = new Intent(mContext, TalkingKoteActivity.class);
		return PendingIntent.getActivity(mContext, 0, intent, 0);
	}
	
	/**
	 * Builds the download listener for one stage; the captured state decides whether a finish
	 * starts the jokes download or the unpacking.
	 */
	private DownloadTask.OnDownloadProgressListener getProgressListener(final InstallationState state) {
		return new DownloadTask.OnDownloadProgressListener() {
			
			@Override
			public void onDownloadProgress(int progress) {
				Log.v(TAG, "Downloading: " + progress + "%");
				showProgress(progress, state);
				if (mInstallationListener != null) {
					mInstallationListener.onProgress(state, progress);
				}
			}
			
			@Override
			public void onDownloadFinish(boolean cancelled) {
				if (!cancelled) {
					Log.v(TAG, "Downloading finished");
					if (state == InstallationState.DOWNLOADING_ANIM) {
						mState = InstallationState.DOWNLOADING_JOKES;
						mDownloadTask = new JokesDownloadTask();
						mDownloadTask.startDownload(mContext.getString(R.string.api_base) + mContext.getString(R.string.api_jokes),
				                new File(mContext.getExternalFilesDir(null), FILE_SOUNDS).getAbsolutePath(),
				                getProgressListener(InstallationState.DOWNLOADING_JOKES));
					}
					else {
						// No download remains, so the unpack chain begins by extracting
						// animations.zip into the external files directory.
						mDownloadTask = null;
						mState = InstallationState.UNPACKING_ANIM;
						mUnpackTask = new UnpackTask();
						mUnpackTask.startUnpacking(new File(mContext.getExternalFilesDir(null), FILE_ANIMATIONS),
						                           mContext.getExternalFilesDir(null),
						                           getUnpackListener(mState));
					}
				}
				else {
					Log.v(TAG, "Downloading  cancelled");
					hideProgress();
					mState = InstallationState.IDLE;
					if (mInstallationListener != null) {
						mInstallationListener.onFinish(false);
					}
				}
			}
			
			@Override
			public void onDownloadError(int code) {
				Log.w(TAG, "Downloading error");
				if (mInstallationListener != null) {
					mInstallationListener.onError();
				}
				hideProgress();
				showErrorNotification();
				mUnpackTask = null;
				mDownloadTask = null;
				mState = InstallationState.ERROR;
			}
		};
	}
	
	/**
	 * Builds the unpack listener; the captured state decides whether a finish starts the sounds
	 * unpack or completes the installation.
	 */
	private UnpackTask.OnUnpackProgressListener getUnpackListener(final InstallationState state) {
	    return new UnpackTask.OnUnpackProgressListener() {
			
			@Override
			public void onUnpackProgress(int progress) {
				Log.v(TAG, "Unpacking: " + progress + "%");
			    showProgress(progress, state);
				if (mInstallationListener != null) {
					mInstallationListener.onProgress(state, progress);
				}
			}
			
			@Override
			public void onUnpackFinish(boolean cancelled) {
				Log.v(TAG, "Unpacking complete");
				if (!cancelled) {
					if (state == InstallationState.UNPACKING_ANIM) {
						mState = InstallationState.UNPACKING_JOKES;
						mUnpackTask = new UnpackTask();
						mUnpackTask.startUnpacking(new File(mContext.getExternalFilesDir(null), FILE_SOUNDS),
								                   mContext.getExternalFilesDir(null),
								                   getUnpackListener(mState));
						// The jokes unpack now runs: it keeps its task and state.
						return;
					}
					else {
						hideProgress();
						showCompleteNotification();
						// The archives are removed only after both unpacks succeed, which makes
						// hasToInstall false.
						new File(mContext.getExternalFilesDir(null), FILE_ANIMATIONS).delete();
						new File(mContext.getExternalFilesDir(null), FILE_SOUNDS).delete();
						if (mInstallationListener != null) {
							mInstallationListener.onFinish(true);
						}
						Log.v(TAG, "Unpacking complete");
					}
				}
				else {
					hideProgress();
					Log.v(TAG, "Unpacking cancelled");
					if (mInstallationListener != null) {
						mInstallationListener.onFinish(false);
					}
				}	
				// Reached on the final success and on a cancel, both of which end at IDLE.
				mUnpackTask = null;
				mState = InstallationState.IDLE;
			}
			
			@Override
			public void onUnpackError(int code) {
				Log.w(TAG, "Unpack error");
				mUnpackTask = null;
				hideProgress();
				showErrorNotification();
				if (mInstallationListener != null) {
					mInstallationListener.onError();
				}
				mState = InstallationState.ERROR;
			}
		};
	}
}
