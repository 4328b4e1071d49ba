package com.prilano.talkingkote.statistics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.prilano.talkingkote.R;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;
import com.prilano.youtube.util.ApplicationUtils;

import java.util.HashMap;

/**
 * This class is intended to manage GoogleAnalytics logging.
 * It holds an instance of GoogleAnalyticsTracker and accepts logging requests as messages
 * and processes them using that instance on its own handler thread.
 *
 */

public class StatisticsManager implements Handler.Callback {

	private static final String UNKNOWN = "unknown";

	private static final String TAG = StatisticsManager.class.getSimpleName();

	/**
	 * The constructor creates this once. Public log methods only post messages, so every tracker
	 * call runs on mHandlerThread in posting order.
	 */
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private long mVideoRecordingStartedAt = -1;
	private long mLastRecordedVideoLength = -1;

	private String mSelectedAnimationSequence = UNKNOWN;
	private String mLastSelectedPromoMethod = UNKNOWN;
	
	private interface InstanceStateKeys {
		static final String SELECTED_ANIMATION_SEQUENCE = "SELECTED_ANIMATION_SEQUENCE";
	}

	/**
	 * An instance of GoogleAnalyticsTracker class which does all the work
	 * */
	private GoogleAnalyticsTracker mGATracker;

	private boolean mIsStopped = false;
	private PreferencesHelper mPreferences;
	private String mApplicationVersion;
	private String mProductName;
	private boolean mDebugMode;
	private final String mGACode;
	private Context mContext;

	/**
	 * StatisticsManager constructor.
	 * Context and PreferencesHelper instances are set here because they will not be changed
	 * during object life time
	 * 
	 * @param context
	 *            used to read the GA code and to start the tracker session
	 * @param prefs
	 *            PreferencesHelper instance
	 */
	public StatisticsManager(Context context, PreferencesHelper prefs) {
		if (context == null) {
			throw new IllegalArgumentException("context null!!!");
		}
		mContext = context;

		if (prefs == null) {
			throw new IllegalArgumentException("preferences null");
		}
		
		ApplicationUtils appUtils = new ApplicationUtils(context);
		
		mPreferences = prefs;

		// The thread must be started before getLooper, which waits until the looper exists.
		mHandlerThread = new HandlerThread("StatisticsManager thread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper(), this);

		mApplicationVersion = appUtils.getVersion();
		mProductName = appUtils.getPackageName();
		
		//set debug mode if debug build is installed
		mDebugMode = appUtils.isDebuggable();
		
		// GA account code passed to startNewSession.
		mGACode = context.getString(R.string.ga_statistics_code);

		Log.v(TAG, "init: debug mode=%b", mDebugMode);
		
	}

	/**
	 * Implementation of performing different actions according the message parameters.
	 * 
	 * @param msg
	 *            
	 */
	public boolean handleMessage(Message msg) {

		boolean handled = true;

		// An unknown what throws IllegalArgumentException here, before the switch.
		MessageType messageType = MessageType.fromInt(msg.what);
		Log.v(TAG, "handleMessage: %s", messageType);
		if (msg.obj != null) {
			Log.v(TAG, "handleMessage: obj=%s", msg.obj.toString());
		}

		switch (messageType) {
		case START:
			startGA();
			break;

		case STOP:
			stopGA();
			// Quitting the looper ends the thread. Messages posted afterwards are not handled, so
			// STOP has to be the last message.
			mHandler.getLooper().quit();
			break;

		// startGA alone sets mGATracker. START must therefore be handled before any EVENT,
		// TRANSACTION, REFERRER_EVENT or STOP.
		case EVENT:
			StatisticEvent event = (StatisticEvent) msg.obj;
			logGA(event);
			break;
		case TRANSACTION:
			TransactionEvent transactionEvent = (TransactionEvent) msg.obj;
			logTransaction(transactionEvent);
			break;
			
		case REFERRER_EVENT:
			StatisticEvent referrerEvent = (StatisticEvent) msg.obj;
			logGA(referrerEvent);
			// Referrers are marked sent only after logGA returns. If logGA throws, they stay
			// unsent.
			mPreferences.setReferrersSent();
			break;

		default:
			Log.w(TAG, "handleMessage: unhandled");
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * The transaction and its single item share one id so GA can join them. Shipping and tax are
	 * zero and quantity is 1, so the total equals the item price: a price of 0.99 gives a total of
	 * 0.99 and one item at 0.99.
	 */
	private void logTransaction(TransactionEvent transactionEvent) {

		Transaction.Builder builder = new Transaction.Builder(
				transactionEvent.getId(), transactionEvent.getPrice());
		builder.setShippingCost(0.0d);
		builder.setStoreName(transactionEvent.getAffiliation());
		builder.setTotalTax(0.0d);

		Transaction myTrans = builder.build();

		// Add the transaction to the tracker object
		mGATracker.addTransaction(myTrans);

		Item.Builder itemBuilder = new Item.Builder(transactionEvent.getId(),
				transactionEvent.getSKU(), transactionEvent.getPrice(), 1);// just
																	   // one
																	   // item
																	   // per
																	   // transaction

		itemBuilder.setItemCategory(transactionEvent.getCategory());
		itemBuilder.setItemName(transactionEvent.getName());

		Item item = itemBuilder.build();

		mGATracker.addItem(item);

		// Sends the transaction and item added above.
		mGATracker.trackTransactions();

	}

	private void stopGA() {
		Log.v(TAG, "stopGA");
		// Dispatch before stopSession so hits still queued are sent with the session.
		mGATracker.dispatch();
		mGATracker.stopSession();
	}

	private void startGA() {
		mGATracker = GoogleAnalyticsTracker.getInstance();
		mGATracker.setProductVersion(mProductName, mApplicationVersion);
		mGATracker.setDebug(mDebugMode);
		// 60 is the dispatch period in seconds. The application context keeps the shared tracker
		// from holding mContext itself.
		mGATracker.startNewSession(mGACode, 60, mContext.getApplicationContext());

		// The referrer is set after the session starts and before the first page view is tracked.
		String referrer = mPreferences.getReferrerString();
		if (referrer != null) {
			mGATracker.setReferrer(referrer);
		}
		mGATracker.trackPageView("ApplicationUI");
		// Sends the start-up page view now instead of waiting for the 60 second period.
		mGATracker.dispatch();
	}

	/**
	 * This method is intended to log the event to Google Analytics
	 * 
	 * @param event
	 *            constructed message containing the information about event to
	 *            be sent to the server
	 */
	private void logGA(StatisticEvent event) {

		mGATracker.trackEvent(event.getCategory(), event.getAction(),
				event.getLabel(), event.getOptValue());
	}

	/**
	 * This method sends a "stop" message to the handler thread, which dispatches
	 * pending data, ends the GA session and quits the thread's looper
	 */
	public void stop() {

		// Messages already queued before STOP are still handled, because the looper processes them
		// in order.
		mIsStopped = true;
		mHandler.obtainMessage(MessageType.STOP.getValue()).sendToTarget();
	}

	/**
	 * This method sends a "start" message to the handler thread, which starts
	 * a new GA session
	 */
	public void start() {
		mHandler.obtainMessage(MessageType.START.getValue()).sendToTarget();
	}

	/**
	 * This method implements sending corresponding predefined event on user taps a push notification
	 */
	public void logPushTap(String pushId) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(EventParameters.PARAMETER_PUSH_ID, pushId);
				
		// The push id goes in as the label. A null id is accepted because StatisticEvent allows a
		// null label.
		StatisticEvent event = new StatisticEvent(Events.PushTap.CATEGORY,
				Events.PushTap.ACTION, pushId, 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), event)
				.sendToTarget();
	}


	/**
	 * This method implements sending corresponding predefined event on user' app launching
	 */
	public void logAppStarted() {
		
		// An empty label is valid. StatisticEvent rejects only an empty category and a null
		// action.
		StatisticEvent evt = new StatisticEvent(Events.AppStarted.CATEGORY,
				Events.AppStarted.ACTION, "", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt)
				.sendToTarget();

	}

	/**
	 * This method implements sending corresponding predefined event on user automatic download animations result
	 */
	public void logDownloadAnimations(StatisticParameterValue result) {
		
		// result must be non-null, since its string becomes the label.
		StatisticEvent evt = new StatisticEvent(Events.DownloadAnimations.CATEGORY,
				Events.DownloadAnimations.ACTION, result.getValue(), 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt)
				.sendToTarget();
	}
	
	/**
	 * This method implements sending corresponding predefined event on user played selected animation
	 */
	public void logAnimationStart(String animationName) {
		
		// The animation name is the action, so a null name throws while an empty one is accepted.
		StatisticEvent evt = new StatisticEvent(EventCategories.CATEGORY_ANIMATIONS,
				animationName, "", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}
	
	/**
	 * This method implements sending corresponding predefined event on user listening
	 */
	public void logListening() {
		
		StatisticEvent evt = new StatisticEvent(Events.Listening.CATEGORY,
				Events.Listening.ACTION, "", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();			
	}

	/**
	 * This method implements sending corresponding predefined event on user's speech recognition
	 */
	public void logTalking() {
		
		StatisticEvent evt = new StatisticEvent(Events.Talking.CATEGORY,
				Events.Talking.ACTION, "", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();			
	}
	
	/**
	 * This method implements sending corresponding predefined event on user play sound
	 */
	public void logSoundPlayed(String soundName) {
		
		StatisticEvent evt = new StatisticEvent(Events.Sound.CATEGORY,
				Events.Sound.ACTION, soundName, 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}
	
	/**
	*This method implements sending corresponding predefined event on user unlock the sound
	*/
	public void logSoundUnlocked(String soundName) {
		
		StatisticEvent evt = new StatisticEvent(Events.SoundUnlock.CATEGORY,
				Events.SoundUnlock.ACTION, soundName, 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();	
	}


	/**
	 * This method implements sending corresponding predefined event on user viewed Banner
	 * @param isFirstScenario true for the first scenario, false for the second
	 */
	public void logBannerViewed(boolean isFirstScenario) {
		
		StatisticEvent evt = new StatisticEvent(Events.BannerView.CATEGORY,
				Events.BannerView.ACTION, isFirstScenario ? "Scenario 1" : "Scenario 2", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}
	
	/**
	 * This method implements sending corresponding predefined event on user clicked Banner
	 * @param isFirstScenario true for the first scenario, false for the second
	 */
	public void logBannerClicked(boolean isFirstScenario) {
		
		StatisticEvent evt = new StatisticEvent(Events.BannerClick.CATEGORY,
				Events.BannerClick.ACTION, isFirstScenario ? "Scenario 1" : "Scenario 2", 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}
	
	/**
	 * This method implements sending corresponding predefined event on user viewed Fullscreen
	 * @param isFirstScenario true for the first scenario, false for the second
	 */
	public void logFullscreenViewed(boolean isFirstScenario, String typeOfOffer) {
		
		String label = isFirstScenario ? "Scenario 1" : "Scenario 2";
		// For example, true and "coins" give "Scenario 1, coins". A null offer gives "Scenario 1,
		// null".
		label = label + ", " + typeOfOffer;	
		StatisticEvent evt = new StatisticEvent(Events.FullscreenView.CATEGORY,
				Events.FullscreenView.ACTION, label, 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}
	
	/**
	 * This method implements sending corresponding predefined event on user clicked Fullscreen
	 * @param isFirstScenario true for the first scenario, false for the second
	 */
	public void logFullscreenClicked(boolean isFirstScenario, String typeOfOffer) {
		String label = isFirstScenario ? "Scenario 1" : "Scenario 2";
		label = label + ", " + typeOfOffer;
		StatisticEvent evt = new StatisticEvent(Events.FullscreenClick.CATEGORY,
				Events.FullscreenClick.ACTION, label, 0);
		mHandler.obtainMessage(MessageType.EVENT.getValue(), evt).sendToTarget();
	}

	public void onSaveInstanceState(Bundle outState) {
		
		
		// Only a known sequence is saved. A null or UNKNOWN value leaves the key out, so restore
		// keeps the current value.
		if (mSelectedAnimationSequence!= null
				&& !mSelectedAnimationSequence.equals(UNKNOWN)) {
			outState.putString(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE, mSelectedAnimationSequence);
		}
		
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// savedInstanceState must be non-null.
		if (savedInstanceState.containsKey(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE)) {
			mSelectedAnimationSequence = savedInstanceState.getString(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE);
		}
	}


	
}
