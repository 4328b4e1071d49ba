/*
 * Drives the bottom button row and the full-screen ads that gate it. The constructor reads build
 * flags and A/B variables, then wires one of three layouts. In the paid build the joke button
 * plays any joke and the exclusive button plays the "paid" group. In the free first scenario an
 * unlock button grants new jokes after an ad, and the joke button opens them one at a time, with a
 * badge shown while any remain. In the free second scenario the joke button plays jokes but shows
 * an ad every few clicks. State is shared through JokesData.INSTANCE and PreferencesHelper, and
 * the owning activity must forward its lifecycle calls to the methods here.
 */
package com.prilano.talkingkote.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.evvavo.sdk.android.IFullScreenBannerViewListener;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.view.FullScreenBanner;
import com.prilano.talkingkote.R;
import com.prilano.talkingkote.TalkingKoteActivity;
import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.dialog.DialogIds;
import com.prilano.talkingkote.sounds.Joke;
import com.prilano.talkingkote.sounds.JokePlayerController;
import com.prilano.talkingkote.sounds.JokesData;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;

public class BottomButtonsContainer {
	private Activity mActivity;
	private AnimationEngine mAnimationEngine;
	private StatisticsManager mStatisticsManager;

	private ViewGroup mContainer;

	private ImageView mPlay;
	private ImageView mJoke;
	private ImageView mUnlock;
	private ImageView mExclusive;
	private ImageView mBadge;

	private IFullScreenBannerViewListener mListener;
	private FullScreenBanner mFullScreenBanner;

	/**
	 * Remote A/B variables whose defaults come from app resources; the listeners read value() at
	 * click time rather than once at construction.
	 */
	ApptimizeVar<Boolean> mIsFirstScenario;
	ApptimizeVar<Integer> mClicksUntilFeedback;
	ApptimizeVar<Integer> mClicksUntilBanner1;
	ApptimizeVar<Integer> mClicksUntilBanner2;
	ApptimizeVar<Boolean> mIsChartboost;

	/**
	 * Counts unlock clicks for this instance only; it is not persisted, so it starts again at 0
	 * whenever the container is rebuilt.
	 */
	private int mUnlockClicks = 0;

	public BottomButtonsContainer(Activity activity,
			final AnimationEngine animationEngine,
			StatisticsManager statisticsManager, View container) {
		mActivity = activity;
		mAnimationEngine = animationEngine;
		mStatisticsManager = statisticsManager;

		mContainer = (ViewGroup) container;

		mPlay = (ImageView) mContainer.findViewById(R.id.button_play);
		mJoke = (ImageView) mContainer.findViewById(R.id.button_joke);
		mUnlock = (ImageView) mContainer.findViewById(R.id.button_unlock);
		mExclusive = (ImageView) mContainer
				.findViewById(R.id.button_exclusive);
		mBadge = (ImageView) mContainer.findViewById(R.id.badge_new);

		Resources res = mActivity.getResources();
		// isFree decides both the button layout below and whether the full-screen banner is
		// created at all; in the paid build mFullScreenBanner stays null.
		boolean isFree = res.getBoolean(R.bool.version_is_free);
		mIsFirstScenario = ApptimizeVar.createBoolean("isFirstScenario",
				res.getBoolean(R.bool.version_is_first_scenario));

		mClicksUntilFeedback = ApptimizeVar.createInteger(
				"clicksUntilFeedback",
				res.getInteger(R.integer.clicks_until_feedback));

		mClicksUntilBanner1 = ApptimizeVar.createInteger(
				"clicksUntilBannerScenario1",
				res.getInteger(R.integer.clicks_until_banner_scenario1));

		mClicksUntilBanner2 = ApptimizeVar.createInteger(
				"clicksUntilBannerScenario2",
				res.getInteger(R.integer.clicks_until_banner_scenario2));

		mIsChartboost = ApptimizeVar.createBoolean("isChartBoost",
				res.getBoolean(R.bool.version_is_chartboost));

		if (!isFree) {
			mJoke.setOnClickListener(getPlayOnClickListener(false));

			mPlay.setVisibility(View.GONE);
			mUnlock.setVisibility(View.GONE);
			mExclusive.setOnClickListener(getExclusiveOnClickListener());
			mBadge.setVisibility(View.GONE);

		} else {
			if (mIsFirstScenario.value()) {
				mJoke.setOnClickListener(getJokeOnClickListener());
				mUnlock.setOnClickListener(getUnlockOnClickListener());

				mPlay.setVisibility(View.GONE);
				mExclusive.setVisibility(View.GONE);

				PreferencesHelper helper = new PreferencesHelper(mActivity);
				if (helper.getNewJokes() > 0) {
					mBadge.setVisibility(View.VISIBLE);
				} else {
					mBadge.setVisibility(View.GONE);
				}
			} else {
				mJoke.setOnClickListener(getPlayOnClickListener(true));

				mUnlock.setVisibility(View.GONE);
				mExclusive.setVisibility(View.GONE);
				mBadge.setVisibility(View.GONE);
				mPlay.setVisibility(View.GONE);
			}
		}

		// Chartboost is started and given its delegate in every build, while the other banner is
		// initialised only for the free build, at the end of the constructor.
		Chartboost.startWithAppId(
				mActivity,
				mActivity.getString(R.string.chartboost_app_id),
				mActivity.getString(R.string.chartboost_app_signature));
		Chartboost.setDelegate(new ChartboostDelegate() {
			@Override
			public void didClickInterstitial(String location) {
				super.didClickInterstitial(location);

				Apptimize.metricAchieved("Chartboost Interstitial Click");
				// Chartboost clicks and displays are logged with the current scenario, matching
				// the events the other banner's listener logs under its own provider tag.
				mStatisticsManager.logFullscreenClicked(mIsFirstScenario.value(),
						"Chartboost");
			}

			@Override
			public void didCloseInterstitial(String location) {
				super.didCloseInterstitial(location);
			}

			@Override
			public void didDisplayInterstitial(String location) {
				super.didDisplayInterstitial(location);
				mStatisticsManager.logFullscreenViewed(
						mIsFirstScenario.value(), "Chartboost");
			}
		});
		Chartboost.onCreate(mActivity);

		if (isFree) {
			initFullscreenBanner(mActivity);
		}
	}

	public void onStart() {
		Chartboost.onStart(mActivity);
	}

	/**
	 * The null checks in these lifecycle methods are needed because the banner exists only in the
	 * free build; Chartboost receives every call regardless.
	 */
	public void onResume() {
		if (mFullScreenBanner != null) {
			mFullScreenBanner.onResume();
		}

		Chartboost.onResume(mActivity);
	}

	public void onPause() {
		if (mFullScreenBanner != null) {
			mFullScreenBanner.onPause();
		}

		Chartboost.onPause(mActivity);
	}

	public void onStop() {
		Chartboost.onStop(mActivity);
	}

	public void onDestroy() {
		if (mFullScreenBanner != null) {
			mFullScreenBanner.onDestroy();
		}

		Chartboost.onDestroy(mActivity);
	}

	public void setVisibility(int visibility) {
		mContainer.setVisibility(visibility);
	}

	private View.OnClickListener getJokeOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open next sound
				PreferencesHelper helper = new PreferencesHelper(mActivity);
				// The persisted number of jokes the unlock button has granted that have not yet
				// been opened.
				int newJokes = helper.getNewJokes();

				if (newJokes == 0) {
					// play random from open sounds
					Joke joke = JokesData.INSTANCE.getRandomOpenedJoke();
					playJoke(joke);
				} else {
					// open and play
					Joke joke = JokesData.INSTANCE
							.getRandomClosedJokeAndOpen();
					// If no closed joke comes back, nothing plays and the count stays unchanged,
					// so the badge remains. Example: with a count of 1, a joke opens, the count
					// becomes 0 and the badge hides.
					if (joke != null) {
						playJoke(joke);
						mStatisticsManager.logSoundUnlocked(joke.getName());

						helper.setNewJokes(newJokes - 1);
						if (newJokes - 1 == 0) {
							mBadge.setVisibility(View.GONE);
						}
					}
				}
			}
		};
	}

	private View.OnClickListener getUnlockOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesHelper helper = new PreferencesHelper(mActivity);

				// The zero test comes before the modulo, so a variable of 0 turns the feedback
				// dialog off instead of dividing by zero. Example with a value of 3: mUnlockClicks
				// is 3 on the fourth click and 6 on the seventh, so those clicks show the dialog
				// unless feedback was cancelled or a joke is still owed after an ad.
				if (mClicksUntilFeedback.value() != 0
						&& !helper.isFeedbackCancelled()
						&& mUnlockClicks > 0
						&& mUnlockClicks % mClicksUntilFeedback.value() == 0
						&& !JokesData.INSTANCE.isNeedToPlayJoke()) {
					// show feedback dialog
					mActivity.showDialog(DialogIds.FEEDBACK);
				} else {
					// show banner
					if (mActivity instanceof TalkingKoteActivity) {
						showFullscreenBanner();
					}

					int closedJokes = JokesData.INSTANCE
							.getClosedJokesCount();
					int newJokes = helper.getNewJokes();

					// Grants up to mClicksUntilBanner1 jokes but never more than remain closed.
					// Example: 0 pending, a variable of 3 and 2 closed jokes give 2.
					helper.setNewJokes(newJokes
							+ Math.min(mClicksUntilBanner1.value(),
									closedJokes));

					if (helper.getNewJokes() > 0) {
						mBadge.setVisibility(View.VISIBLE);
					}
				}

				// The counter is incremented after the check, so the first click (count 0) always
				// takes the banner branch.
				mUnlockClicks++;
			}
		};
	}

	private View.OnClickListener getPlayOnClickListener(final boolean isFree) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// play any sound
				int clicks = JokesData.INSTANCE.getClicks();
				// The ad branch needs every test to fail: free mode, a nonzero interval, at least
				// one earlier click, (clicks + 1) a multiple of the interval, no joke owed, the
				// right activity type and a ready banner. Example with an interval of 5: clicks of
				// 4 give 5 % 5 == 0, so the ad shows instead of a joke. Order matters here:
				// !isFree short-circuits before isFullscreenBannerReady, which would dereference
				// the banner that is null in the paid build, and the zero test guards the modulo.
				if (!isFree
						|| mClicksUntilBanner2.value() == 0
						|| clicks <= 0
						|| (clicks + 1)
								% mClicksUntilBanner2.value() != 0
						|| JokesData.INSTANCE.isNeedToPlayJoke()
						|| !(mActivity instanceof TalkingKoteActivity)
						|| !isFullscreenBannerReady()) {
					if (isFree) {
						playJoke(JokesData.INSTANCE.getRandomJoke());
						// Clears the flag that showing an ad sets, so a later multiple can show an
						// ad again and the unlock button's feedback dialog is no longer held back.
						JokesData.INSTANCE.setNeedToPlayJoke(false);
					} else {
						playJoke(JokesData.INSTANCE.getRandomJoke());
					}
				} else {
					// show banner
					showFullscreenBanner();

					// Marks a joke as owed; on the next click this flag is true, so that click
					// takes the play branch.
					JokesData.INSTANCE.setNeedToPlayJoke(true);
				}
			}
		};
	}

	private View.OnClickListener getExclusiveOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playJoke(JokesData.INSTANCE.getRandomJokeFrom("paid"));
			}
		};
	}

	/**
	 * A null joke from a random pick is ignored rather than started.
	 */
	private void playJoke(Joke joke) {
		if (joke != null) {
			new JokePlayerController(mActivity, mAnimationEngine,
					joke.getName(), mStatisticsManager).start();
		}
	}

	public void initFullscreenBanner(Activity activity) {
		// The Chartboost flag only produces a log line here; the banner below is still created and
		// loaded.
		if (mIsChartboost.value()) {
			Log.d(BottomButtonsContainer.class.getSimpleName(), "Using Chartboost. Skipping initFullscreenBanner()...");
		}
		
		mListener = new IFullScreenBannerViewListener() {
			@Override
			public void onBannerLoaded() {
				Log.d("fullScreen", "fullScreen onBannerLoaded");
			}

			@Override
			public void onBannerLoadError(@SuppressWarnings("rawtypes") BaseResponse response) {
				Log.d("fullScreen", "fullScreen onBannerLoadError");
				// A failed load is retried by reloading straight away.
				mFullScreenBanner.loadBanner();
			}

			@Override
			public void onBannerClick() {
				Log.d("fullScreen", "fullScreen onBannerClick");

				mStatisticsManager.logFullscreenClicked(
						mIsFirstScenario.value(), "Evvavo");
				Apptimize.metricAchieved("FullScreen Banner Click");
			}

			@Override
			public void onBannerClose() {
				Log.d("fullScreen", "fullScreen onBannerClose");

				// After the ad closes, the second scenario always plays a "thanks1" joke. The
				// first scenario plays "thanks1" while closed jokes remain and "thanks2" once all
				// are open. The banner then reloads so it is ready for the next show.
				if (!mIsFirstScenario.value()) {
					playJoke(JokesData.INSTANCE.getRandomJokeFrom("thanks1"));
				} else {
					if (JokesData.INSTANCE.getClosedJokesCount() > 0) {
						playJoke(JokesData.INSTANCE
								.getRandomJokeFrom("thanks1"));
					} else {
						playJoke(JokesData.INSTANCE
								.getRandomJokeFrom("thanks2"));
					}
				}

				mFullScreenBanner.loadBanner();
			}
		};

		// Initialize the FullScreenBanner with calling context:
		mFullScreenBanner = new FullScreenBanner(activity);

		// Install listener for full screen banner view:
		mFullScreenBanner.setFullScreenBannerViewListener(mListener);

		// Set place id:
		mFullScreenBanner
				.setPlaceId(mIsFirstScenario.value() ? activity
						.getString(R.string.fullscreen_1) : activity
						.getString(R.string.fullscreen_2));

		// Load banner:
		mFullScreenBanner.loadBanner();
	}

	public void showFullscreenBanner() {
		// With Chartboost, the interstitial is cached and shown at the "Default" location without
		// a readiness check. Otherwise the banner is shown only when loaded, and a toast reports
		// when it is not. The listeners here reach this method only in the free build, where the
		// banner exists.
		if (mIsChartboost.value()) {
			Chartboost.cacheInterstitial("Default");
			Chartboost.showInterstitial("Default");
		} else {
			if (mFullScreenBanner.isReady()) {
				// Show full screen:
				mFullScreenBanner.showBanner();
				mStatisticsManager.logFullscreenViewed(
						mIsFirstScenario.value(), "Evvavo");
			} else {
				Toast.makeText(mActivity, R.string.banner_fullscreen_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Dereferences mFullScreenBanner without a null check, so initFullscreenBanner must have run
	 * first.
	 */
	public boolean isFullscreenBannerReady() {
		return mFullScreenBanner.isReady();
	}
}
