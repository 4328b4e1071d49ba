/*
 * Runs the app's single screen. On creation it reads the installation manager's state and whether
 * the sound data file exists, then either shows an install, update, progress or error dialog or
 * builds the animation scene: animation engine, touch listener and bottom buttons. Once that scene
 * exists, onStart creates the scene controller. Its onSceneStarted callback sets mSceneStarted and
 * replays the launch intent; story and joke actions are posted as runnables that retry every
 * second until the scene has started. Lifecycle and focus callbacks pause or resume the
 * controller, and the first animation start reveals the bottom buttons and, in the free build, the
 * banner. A successful install finishes this activity and starts a fresh one, which then takes the
 * scene path.
 */
package com.prilano.talkingkote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;
import com.bridetro.audioadvertisements.AdvertisementManager;
import com.chartboost.sdk.Chartboost;
import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.IBannerViewListener;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.view.BannerSize;
import com.evvavo.sdk.android.view.BannerView;
import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.AnimationSet;
import com.prilano.talkingkote.animation.interactivity.InteractivityEventListener;
import com.prilano.talkingkote.animation.interactivity.InteractivityListener;
import com.prilano.talkingkote.animation.interactivity.InteractivityType;
import com.prilano.talkingkote.dialog.DialogIds;
import com.prilano.talkingkote.dialog.FeedbackFactory;
import com.prilano.talkingkote.dialog.InstallationConfirmationFactory;
import com.prilano.talkingkote.dialog.InstallationErrorFactory;
import com.prilano.talkingkote.dialog.InstallationProgressFactory;
import com.prilano.talkingkote.dialog.NotificationStoryFactory;
import com.prilano.talkingkote.install.InstallationManager;
import com.prilano.talkingkote.push.PushService;
import com.prilano.talkingkote.push.PushStorage;
import com.prilano.talkingkote.sounds.InternalSoundPlayer;
import com.prilano.talkingkote.sounds.JokePlayerController;
import com.prilano.talkingkote.sounds.JokesData;
import com.prilano.talkingkote.statistics.StatisticParameterValue;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;
import com.prilano.talkingkote.util.StrictModeWrapper;
import com.prilano.talkingkote.view.BottomButtonsContainer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Main activity of the talking cat application
 *
 */
public class TalkingKoteActivity extends Activity
        implements SceneController.SceneStatusListener, AnimationEngine.OnAnimationStartListener,
        InteractivityEventListener {

    /** Intent action to play specified joke in the scene */
    public static final String ACTION_PLAY_JOKE = "com.talkingcat.newjokes.ACTION_PLAY_JOKE";

    /** Intent action to show specified story */
    public static final String ACTION_SHOW_STORY = "com.talkingcat.newjokes.ACTION_SHOW_STORY";

    /** Folder in files folder where decoded animation frames are located */
    private static final String ANIMATIONS_DIR = "animations";

    /** File name of serialized animation set object */
    private static final String ANIMATION_SET_FILE_NAME = "AnimationSet.xml";

    /** Codes dispatched to the interactivity listener */
    private static final HashSet<String> sIdleCode = new HashSet<String>();

    /** Scene controller */
    private SceneController mSceneController;

    /** Handler to execute delayed action */
    private Handler mMainHandler;

    /** Current scene state. True if scene is already started */
    private boolean mSceneStarted = false;

    /** Preferences helper to manipulate shared preferences for application */
    private PreferencesHelper mPreferences;

    private static final String TAG = TalkingKoteActivity.class.getSimpleName();

    /** Packages installation manager */
    private InstallationManager mInstallationManager;

    /** Storage of received pushes */
    private PushStorage mPushStorage;

    static {
        // Loaded once, when the class is initialised and before any instance exists; if the native
        // library cannot be loaded, the class fails to initialise and the activity cannot start.
        System.loadLibrary("vid");
        // This single-element set is what getDispatchedCodes returns when asked for included
        // codes.
        sIdleCode.add("idle");
        try {
            // strictModeAvailable is declared below this block without an initializer, so the
            // value assigned here is kept. Throwable is caught so that a device lacking the
            // StrictMode classes records false instead of failing class initialisation.
            StrictModeWrapper.checkAvailable();
            strictModeAvailable = true;
        } catch (Throwable throwable) {
            strictModeAvailable = false;
        }
    }

    /** True if StrictMode is available on the device */
    private static boolean strictModeAvailable;

    /** Object to manage character's animations */
    private AnimationEngine mAnimationEngine;

    /** Low-level audio player to play background noises and jokes*/
    private InternalSoundPlayer mSoundPlayer;

    /** Object to manage user statistics */
    private StatisticsManager mStatisticsManager;

    /** Listener of user interactions */
    private InteractivityListener mInteractivityListener;

    /** Receiver to catch screen on/off events */
    private ScreenStateReceiver mScreenStateReceiver;

    /** Surface to display main animation */
    private SurfaceView mCharacterView;

    /** Container for bottom buttons */
    private BottomButtonsContainer mBottomButtonsContainer;

    /** Button to open the paid version in the store */
    private View mButtonNoAds;

    /** Flag to point if app is running in not paid version */
    private boolean mIsFreeVersion = false;

    /** Activity context */
    private Context mContext;

    /**
     * Boolean experiment variable whose default comes from a resource flag. It picks the banner
     * place id and is passed to both banner statistics calls, so views and clicks are logged under
     * the same scenario.
     */
    private ApptimizeVar<Boolean> mIsFirstScenario;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept for JokesData.read later in onCreate.
        mContext = this;

        mIsFreeVersion = getResources().getBoolean(R.bool.version_is_free);
        mIsFirstScenario = ApptimizeVar.createBoolean("isFirstScenario",
                getResources().getBoolean(R.bool.version_is_first_scenario));

        // Permits every operation on the UI thread; when StrictModeWrapper is available, its
        // enableDefaults call further down runs after this.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Ads.setDebugMode(true);
        // requestWindowFeature has to come before setContentView, which is why it sits ahead of
        // super.onCreate and the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        if (strictModeAvailable) {
            StrictModeWrapper.enableDefaults();
        }

        mMainHandler = new Handler();
        mPreferences = new PreferencesHelper(this);
        mStatisticsManager = new StatisticsManager(getApplicationContext(), mPreferences);
        // Statistics state is restored before start() so the manager begins from the saved values
        // rather than fresh ones.
        if (savedInstanceState != null) {
            mStatisticsManager.onRestoreInstanceState(savedInstanceState);
        }
        mStatisticsManager.start();
        mStatisticsManager.logAppStarted();
        mInstallationManager = InstallationManager.getInstance(this);

        final File externalDir = getExternalFilesDir(null);
        final File animationSetFile = new File(externalDir, ANIMATION_SET_FILE_NAME);

        // These three values pick the start-up path. For example, state IDLE with the animation
        // set file present falls into default; if nothing has to be installed and sounds.json
        // exists, the scene is built.
        final InstallationManager.InstallationState state = mInstallationManager.getInstallationState();
        final boolean triedToDownloadConfirmation = mPreferences.didTryToDownloadBefore();
        final boolean triedToUpdate = mPreferences.didTryToUpdateBefore();
        // Every download or unpack state reopens the progress dialog, so a restarted activity
        // shows an install that is still running.
        switch (state) {
        case DOWNLOADING_ANIM:
        case UNPACKING_ANIM:
        case DOWNLOADING_JOKES:
        case UNPACKING_JOKES:
            showDialog(DialogIds.INSTALLATION_PROGRESS);
            // The user counts as an old user only after a launch that found everything installed,
            // so every install or error path clears the flag.
            mPreferences.setOldUser(false);
            break;

        case ERROR:
            showDialog(DialogIds.INSTALLATION_ERROR);
            mPreferences.setOldUser(false);
            break;

        // IDLE continues into default only when the animation set file is there; without it, the
        // confirmation or progress dialog is shown and the default checks are skipped.
        case IDLE:
            if (!animationSetFile.exists()) {
                if (triedToDownloadConfirmation) {
                    showDialog(DialogIds.INSTALLATION_PROGRESS);
                    mInstallationManager.startInstallation();
                } else {
                    showDialog(DialogIds.INSTALLATION_CONFIRMATION);
                }
                mPreferences.setOldUser(false);
                break;
            }

        default:
            // The manager is reset before hasToInstall is asked, including when IDLE fell through
            // here with the animation set file already present.
            mInstallationManager.reset();
            if (mInstallationManager.hasToInstall()) {
                if (triedToDownloadConfirmation) {
                    showDialog(DialogIds.INSTALLATION_PROGRESS);
                    mInstallationManager.startInstallation();
                } else {
                    showDialog(DialogIds.INSTALLATION_CONFIRMATION);
                }
                mPreferences.setOldUser(false);
            } else {//check if files exist
                // The presence of sounds.json decides whether sound data is installed. If it is
                // missing, the update confirmation is shown, or the install starts at once
                // when an update was already confirmed before.
                final File soundsJsonFile = new File(externalDir, "sounds/sounds.json");
                if (!soundsJsonFile.exists()) {
                    if (triedToUpdate) {
                        showDialog(DialogIds.INSTALLATION_PROGRESS);
                        mInstallationManager.startInstallation();
                    } else {
                        showDialog(DialogIds.UPDATE_CONFIRMATION);
                    }
                } else {
                    // Marks the user as old once animations and sound data are both present, so
                    // later launches take this branch.
                    if (!mPreferences.isOldUser()) {
                        mPreferences.setOldUser(true);
                    }
                    // The push update service starts only when the pushes_enabled resource is
                    // true.
                    if (getResources().getBoolean(R.bool.pushes_enabled)) {
                        startService(PushService.getStartUpdateIntent(this));
                    }
                    // The splash stays visible on every install path and is hidden only once the
                    // scene is going to be built.
                    findViewById(R.id.installation_splash).setVisibility(View.GONE);
                    mCharacterView = (SurfaceView) findViewById(R.id.view_character);

                    //Start full screen scene
                    mSoundPlayer = InternalSoundPlayer.getInstance(getApplicationContext());
                    // Animation metadata comes from the XML file in external storage, and frames
                    // come from the animations folder next to it.
                    AnimationSet data = AnimationSet.getAnimationSet(
                            getApplicationContext(),
                            animationSetFile.getAbsolutePath(),
                            new File(externalDir, ANIMATIONS_DIR).getAbsolutePath()
                    );
                    mAnimationEngine = new AnimationEngine(mCharacterView, data,
                            mSoundPlayer, mStatisticsManager);
                    // The activity is passed twice: once as context and once as the
                    // InteractivityEventListener. The listener also receives the animation's own
                    // width and height together with the display width.
                    mInteractivityListener = new InteractivityListener(
                            this,
                            mCharacterView,
                            mAnimationEngine,
                            data.getWidth(),
                            data.getHeight(),
                            getWindow().getWindowManager().getDefaultDisplay().getWidth(),
                            this
                    );
                    mCharacterView.setOnTouchListener(mInteractivityListener);
                    // Make sure we'll hear the game audio
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);

                    // Registered so the first animation start can reveal the bottom controls;
                    // onAnimationStart removes the listener again, so this fires once.
                    mAnimationEngine.addOnAnimationStartListener(this);

                    // Joke data is read before BottomButtonsContainer is created below.
                    JokesData.INSTANCE.read(mContext);

                    //init bottom buttons
                    mBottomButtonsContainer = new BottomButtonsContainer(this, mAnimationEngine,
                            mStatisticsManager, findViewById(R.id.bottom_container));
                    // Both the bottom buttons and the no-ads button stay hidden until
                    // onAnimationStart shows them.
                    mBottomButtonsContainer.setVisibility(View.GONE);
                    mButtonNoAds = findViewById(R.id.button_no_ads);
                    mButtonNoAds.setVisibility(View.GONE);
                    mButtonNoAds.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openGooglePlayNonFreeVersion();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Called from onAnimationStart only in the free build. It loads one 320x50 banner, shows it
     * and logs a view when it loads, and requests a new one each time a load fails.
     */
    private void initBanner() {
        //load banner ad
        final BannerView banner = (BannerView)findViewById(R.id.bottom_banner);
        // The place id follows the experiment variable, choosing banner_1 when it is true and
        // banner_2 otherwise.
        banner.setPlaceId(mIsFirstScenario.value() ?
                getString(R.string.banner_1) : getString(R.string.banner_2));
        banner.setBannerSize(BannerSize.BANNER_SIZE_320x50);
        banner.loadNewBanner();
        banner.setBannerViewListener(new IBannerViewListener() {
            @Override
            public void onBannerLoaded() {
                Log.d(TAG, "onBannerLoaded");
                banner.setVisibility(View.VISIBLE);
                mStatisticsManager.logBannerViewed(mIsFirstScenario.value());
            }

            @Override
            public void onBannerLoadError(BaseResponse response) {
                Log.d(TAG, "onBannerLoadError");
                // The banner is hidden and reloaded right away, so failed loads keep requesting
                // new banners until one succeeds.
                banner.setVisibility(View.GONE);
                banner.loadNewBanner();
            }

            @Override
            public void onBannerClick() {
                Log.d(TAG, "onBannerClick");
                mStatisticsManager.logBannerClicked(mIsFirstScenario.value());
                // Besides the local click log, the click is reported as an experiment metric.
                Apptimize.metricAchieved("Banner Click");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // mBottomButtonsContainer is null while an install dialog path is active, so back then
        // goes straight to the default handling. Otherwise the ad library gets the first chance,
        // and the activity handles back only when that call returns false.
        if (mBottomButtonsContainer == null || !Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged: hasFocus=%b", hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // The scene runs only while the window has focus, so losing focus to a dialog or
        // notification shade pauses it and regaining focus resumes it.
        if (hasFocus) {
            if (mSceneController != null) {
                mSceneController.resume();
            }
        } else {
            if (mSceneController != null) {
                mSceneController.pause();
            }
        }
        if (hasFocus) {
            // When focus returns, fullscreen is applied again one second later.
            getWindow().getDecorView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                }
            }, 1000);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void onSceneStarted() {
        // Push storage is created and loaded from its file only on the first scene start.
        if (mPushStorage == null) {
            mPushStorage = new PushStorage(this);
            mPushStorage.loadFromFile();
        }
        // The remaining work is done on the UI thread, where the posted story and joke runnables
        // also read mSceneStarted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSceneStarted = true;
                if (mScreenStateReceiver != null) {
                    mScreenStateReceiver.setSceneStarted(mSceneStarted);
                }
                // If focus was lost before the scene finished starting, the scene is paused
                // straight away, as onWindowFocusChanged would have done.
                if (!hasWindowFocus() && mSceneController != null) {
                    mSceneController.pause();
                }
                // onNewIntent never calls setIntent, so this is always the intent that launched
                // the activity. Its action is handled once the scene is ready.
                Intent launchIntent = getIntent();
                handleIntent(launchIntent);
            }
        });

    }

    /** {@inheritDoc} */
    @Override
    public void onAudioInputError() {
        // The error dialog has to be shown from the UI thread, so the shared runnable is posted
        // there.
        runOnUiThread(mAudioInputInitializationError);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // mAnimationEngine is set only when onCreate built the scene, so nothing here runs while
        // installation dialogs are shown.
        if (mAnimationEngine != null) {
            // On a restart the existing controller is told the activity started again; only the
            // first start creates one and starts it with this activity as its status listener.
            if (mSceneController != null) {
                mSceneController.onStartActivity();
            } else {
                mSceneController = new SceneController(mAnimationEngine,
                        getApplicationContext(), InternalSoundPlayer.getInstance(this),
                        mStatisticsManager, mPreferences);
                mSceneController.start(this);
            }
            // The receiver is created once and re-registered on every start; onStop unregisters
            // it, keeping registrations balanced.
            if (mScreenStateReceiver == null) {
                mScreenStateReceiver = new ScreenStateReceiver(this);
            }
            mScreenStateReceiver.setSceneController(mSceneController);
            mScreenStateReceiver.setSceneStarted(mSceneStarted);
            mScreenStateReceiver.register();
            if (mBottomButtonsContainer != null) {
                mBottomButtonsContainer.onStart();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        // The action is handled before the superclass call; the replay in onSceneStarted uses
        // getIntent, which still returns the launch intent.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Taps on push notifications are logged with the push id extra, which is null when the
        // extra is missing.
        if (intent.hasCategory("com.prilano.talkingkote.push.NOTIFICATION")) {
            String pushId = intent.getStringExtra("extra_push_id");
            mStatisticsManager.logPushTap(pushId);
        }
        handleAction(intent);
    }

    /**
     * Checks that proper action is stored in the intent and handles it
     * @param intent Intent to handle
     */
    private void handleAction(Intent intent) {
        // Actions are matched ignoring case. Each match posts a runnable rather than acting
        // directly, because the scene may not have started yet.
        String action = intent.getAction();
        if (action != null) {
            Log.v(TAG, "handleAction: %s", action);
            if (action.equalsIgnoreCase(ACTION_SHOW_STORY)) {
                Bundle extras = intent.getExtras();
                ShowStoryRunnable runnable = new ShowStoryRunnable(extras);
                mMainHandler.post(runnable);
            } else if (action.equalsIgnoreCase(ACTION_PLAY_JOKE)) {
                Bundle extras = intent.getExtras();
                PlaySubscribeJokeRunnable runnable = new PlaySubscribeJokeRunnable(extras);
                mMainHandler.post(runnable);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        if (mSceneController != null) {
            mSceneController.pause();
        }
        if (mBottomButtonsContainer != null) {
            mBottomButtonsContainer.onPause();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume: mSceneStarted=%b", mSceneStarted);
        if (mSceneController != null) {
            // Without focus, resuming waits for onWindowFocusChanged. The pause is applied only
            // once the scene has started, since before that onSceneStarted handles it.
            if (hasWindowFocus()) {
                mSceneController.resume();
            } else {
                if (mSceneStarted) {
                    mSceneController.pause();
                }
            }
        }
        if (mBottomButtonsContainer != null) {
            mBottomButtonsContainer.onResume();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        // A fresh bundle is used if none was given, so the statistics manager always receives a
        // non-null bundle.
        if (outState == null) {
            outState = new Bundle();
        }
        if (mStatisticsManager != null) {
            mStatisticsManager.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v(TAG, "onRestoreInstanceState");
        // Statistics are restored only when a bundle exists, and the superclass restore also runs
        // only then.
        if (savedInstanceState != null) {
            if (mStatisticsManager != null) {
                mStatisticsManager.onRestoreInstanceState(savedInstanceState);
            }
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        // Only NOTIFICATION_STORY is built here. Other ids go to super, which calls onCreateDialog(int) below.
        switch (id) {
        // The story dialog gets an OK listener that removes it; the args bundle is not passed to
        // the factory.
        case DialogIds.NOTIFICATION_STORY:
            NotificationStoryOkListener storyOkListener = new NotificationStoryOkListener();
            dlg = NotificationStoryFactory.getNotificationStory(this, storyOkListener);
            break;
        default:
            dlg = super.onCreateDialog(id, args);
        }
        return dlg;
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DialogIds.INSTALLATION_CONFIRMATION:
            dlg = getInstallationConfirmationDialog();
            break;

        case DialogIds.INSTALLATION_PROGRESS:
            dlg = getInstallationProgressDialog();
            break;

        case DialogIds.INSTALLATION_ERROR:
            dlg = getInstallationErrorDialog();
            break;

        case DialogIds.AUDIO_INITIALIZATION_ERROR:
            // The dialog cannot be dismissed with back, and its only button, OK, kills the app's
            // own process.
            AlertDialog.Builder audioErrorConfirmation = new AlertDialog.Builder(this);
            audioErrorConfirmation.setCancelable(false);
            audioErrorConfirmation.setMessage(R.string.audio_input_initialization_error);
            audioErrorConfirmation.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            dlg = audioErrorConfirmation.create();
            break;

        case DialogIds.UPDATE_CONFIRMATION:
            dlg = getUpdateConfirmationDialog();
            break;

        case DialogIds.FEEDBACK:
            dlg = getFeedbackDialog();
            break;

        default:
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /** Releases scene, sound, statistics and view resources */
    private void cleanResources() {
        // Each resource is released at most once, because every field is nulled after release;
        // this also makes a second call do nothing.
        if (mSceneController != null) {
            mSceneController.onActivityDestroy();
            mSceneController = null;
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.stop();
            mSoundPlayer = null;
        }
        if (mStatisticsManager != null) {
            mStatisticsManager.stop();
            mStatisticsManager = null;
        }
        if (mCharacterView != null) {
            mCharacterView.setOnTouchListener(null);
            mCharacterView = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Release resources as soon as possible
        cleanResources();
        // Engine and touch listener are released after the scene controller, sound player and
        // statistics manager have been stopped.
        if (mAnimationEngine != null) {
            mAnimationEngine.onActivityDestroyed();
        }
        mAnimationEngine = null;
        if (mInteractivityListener != null) {
            mInteractivityListener.onActivityDestroy();
        }
        mInteractivityListener = null;
        super.onDestroy();
        // The audio advertisement service is stopped after super.onDestroy, using the application
        // context.
        AdvertisementManager.stopService(getApplicationContext());
        if (mBottomButtonsContainer != null) {
            mBottomButtonsContainer.onDestroy();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        if (mSceneController != null) {
            // The controller is told about the stop, but it is kept so onStart can reuse it
            // through onStartActivity.
            mSceneController.onActivityStop();
        }
        if (mScreenStateReceiver != null) {
            mScreenStateReceiver.unRegister();
        }
        if (mInstallationManager != null) {
            // Removes the progress listener from the installation manager while the activity is
            // stopped.
            mInstallationManager.setInstallationProgressListener(null);
        }
        if (mBottomButtonsContainer != null) {
            mBottomButtonsContainer.onStop();
        }
        super.onStop();
    }

    /**
     * Generates Dialog to confirm installation
     * @return Instance of Dialog
     */
    private Dialog getInstallationConfirmationDialog() {
        return InstallationConfirmationFactory.getDialog(this,
                new InstallationConfirmationFactory.ConfirmationListener() {
            @Override
            public void onDisagree(DialogInterface dialog) {
                // Declining or cancelling closes the app; only cancelling logs a CANCEL result for
                // the animation download.
                TalkingKoteActivity.this.finish();
            }
            @Override
            public void onCancel(DialogInterface dialog) {
                TalkingKoteActivity.this.finish();
                mStatisticsManager.logDownloadAnimations(StatisticParameterValue.CANCEL);
            }
            @Override
            public void onAgree(DialogInterface dialog) {
                // The confirmation is removed rather than dismissed so it is not restored. The
                // flag recorded below makes the next onCreate skip the confirmation and start
                // installing at once.
                TalkingKoteActivity.this.removeDialog(DialogIds.INSTALLATION_CONFIRMATION);
                TalkingKoteActivity.this.showDialog(DialogIds.INSTALLATION_PROGRESS, null);
                mPreferences.setTriedToDownloadBefore();
                mInstallationManager.startInstallation();
            }
        });
    }

    /**
     * Generates Dialog to confirm update
     * @return Instance of Dialog
     */
    private Dialog getUpdateConfirmationDialog() {
        return InstallationConfirmationFactory.getDialog(this,
                new InstallationConfirmationFactory.ConfirmationListener() {
            @Override
            public void onDisagree(DialogInterface dialog) {
                // Declining or cancelling the update closes the app, and cancelling also logs a
                // CANCEL result.
                TalkingKoteActivity.this.finish();
            }
            @Override
            public void onCancel(DialogInterface dialog) {
                TalkingKoteActivity.this.finish();
                mStatisticsManager.logDownloadAnimations(StatisticParameterValue.CANCEL);
            }
            @Override
            public void onAgree(DialogInterface dialog) {
                TalkingKoteActivity.this.removeDialog(DialogIds.UPDATE_CONFIRMATION);
                TalkingKoteActivity.this.showDialog(DialogIds.INSTALLATION_PROGRESS, null);
                // Once this flag is recorded, a later launch with sounds.json missing starts the
                // installation directly instead of asking again.
                mPreferences.setTriedToUpdateBefore();
                mInstallationManager.startInstallation();
            }
        });
    }
    /**
     * Generates installation progress dialog
     * @return Instance of Dialog to show installation progress
     */
    private Dialog getInstallationProgressDialog() {
        return InstallationProgressFactory.getDialog(this,
                new InstallationProgressFactory.InstallationProgressListener() {
            @Override
            public void onSuccess() {
                // After a successful install the activity restarts itself, so the new instance's
                // onCreate finds the content and builds the scene.
                mStatisticsManager.logDownloadAnimations(StatisticParameterValue.OK);
                TalkingKoteActivity.this.finish();
                TalkingKoteActivity.this.startActivity(
                        new Intent(TalkingKoteActivity.this, TalkingKoteActivity.class));
            }

            @Override
            public void onError() {
                mStatisticsManager.logDownloadAnimations(StatisticParameterValue.ERROR);
                // The progress dialog is swapped for the error dialog, whose cancel resets the
                // manager and closes the app.
                TalkingKoteActivity.this.removeDialog(DialogIds.INSTALLATION_PROGRESS);
                TalkingKoteActivity.this.showDialog(DialogIds.INSTALLATION_ERROR);
            }

            @Override
            public void onCancel() {
                // Cancel only finishes the activity, whereas abort below also calls
                // cancelInstallation first.
                TalkingKoteActivity.this.finish();
            }

            @Override
            public void onAbort() {
                mInstallationManager.cancelInstallation();
                TalkingKoteActivity.this.finish();
            }
        });
    }

    /**
     * Generates installation error dialog
     * @return Instance of Dialog to show installation error
     */
    private Dialog getInstallationErrorDialog() {
        return InstallationErrorFactory.getDialog(this,
                new InstallationErrorFactory.InstallationErrorListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // The installation manager is reset before the app closes after an error.
                mInstallationManager.reset();
                TalkingKoteActivity.this.finish();
            }
        });
    }

    /**
     * Opens the paid package's store page. The market URI is tried first; if no installed app
     * handles it, ActivityNotFoundException sends the same page to a browser URL.
     */
    private void openGooglePlayNonFreeVersion() {
        String appPackageName = getString(R.string.package_paid);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Voting opens the store and cancelling only records the feedback as cancelled, while Later
     * records nothing, leaving the flag unset.
     */
    private Dialog getFeedbackDialog(){
        return FeedbackFactory.getDialog(this,
                new FeedbackFactory.ConfirmationListener() {

                    @Override
                    public void onVote(DialogInterface dialog) {
                        openGooglePlayNonFreeVersion();
                        new PreferencesHelper(getApplicationContext()).setFeedbackCancelled(true);
                    }

                    @Override
                    public void onLater(DialogInterface dialog) {
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        new PreferencesHelper(getApplicationContext()).setFeedbackCancelled(true);
                    }
                });
    }

    /**
     * Shows dialog with specified story
     */
    private final class ShowStoryRunnable implements Runnable {

        /**
         * Retry interval in milliseconds while waiting for the scene to start.
         */
        private int SCENE_STARTED_DELAY = 1000;
        private final Bundle mStoryExtras;

        /**
         * Constructs the ShowStoryRunnable object with the story extras to show.
         */
        public ShowStoryRunnable(Bundle storyExtras) {
            mStoryExtras = storyExtras;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            Log.v(TAG, "ShowStoryRunnable::run");
            // Before the scene starts, a new runnable with the same extras is posted every second.
            // Retries stop once the story shows, or when the controller is null or destroyed.
            if (mSceneStarted) {
                showDialog(DialogIds.NOTIFICATION_STORY, mStoryExtras);
            } else {
                if (mSceneController != null && !mSceneController.isDestroyed()) {
                    mMainHandler.postDelayed(new ShowStoryRunnable(mStoryExtras), SCENE_STARTED_DELAY);
                }
            }
        }
    }

    /**
     * Plays the joke named in an ACTION_PLAY_JOKE intent, waiting for the scene to start in the
     * same one-second retry loop as ShowStoryRunnable.
     */
    private final class PlaySubscribeJokeRunnable implements Runnable {

        private int SCENE_STARTED_DELAY = 1000;
        private final Bundle mJokeExtras;

        /**
         * Constructs the PlaySubscribeJokeRunnable object with the joke extras.
         */
        public PlaySubscribeJokeRunnable(Bundle jokeExtras) {
            mJokeExtras = jokeExtras;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            Log.v(TAG, "PlaySubscribeJokeRunnable::run");
            if (mSceneStarted) {
                // Plays the joke named by the extra_joke_name extra, as the bottom buttons play one.
                String jokeName = mJokeExtras == null ? null : mJokeExtras.getString("extra_joke_name");
                // Without extras or without a joke name, nothing plays and no retry is scheduled.
                if (jokeName != null) {
                    new JokePlayerController(TalkingKoteActivity.this, mAnimationEngine, jokeName,
                            mStatisticsManager).start();
                }
            } else if (mSceneController != null && !mSceneController.isDestroyed()) {
                // While the scene has not started, the same extras are retried after the delay,
                // for as long as the controller exists and is not destroyed.
                mMainHandler.postDelayed(new PlaySubscribeJokeRunnable(mJokeExtras), SCENE_STARTED_DELAY);
            }
        }
    }

    /**
     * Internal callback for ShowStoryRunnable. Handles OK button of dialog.
     */
    private final class NotificationStoryOkListener implements View.OnClickListener {

        /** {@inheritDoc} */
        @Override
        public void onClick(View view) {
            // removeDialog drops the cached dialog, so the next showDialog(NOTIFICATION_STORY, extras) rebuilds it
            // with the new extras instead of reusing the old one.
            TalkingKoteActivity.this.removeDialog(DialogIds.NOTIFICATION_STORY);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getDispatchedCodes(boolean included) {
        // Returns the shared set holding only "idle" when included is true and null otherwise;
        // callers receive the static set itself.
        return included ? sIdleCode : null;
    }

    /** {@inheritDoc} */
    @Override
    public void onAnimationStart() {
        // View changes are posted to the UI thread, because this callback comes from the animation
        // engine.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBottomButtonsContainer.setVisibility(View.VISIBLE);
                if (mIsFreeVersion) {
                    initBanner();
                    mButtonNoAds.setVisibility(View.VISIBLE);
                }
            }
        });
        // Removed right after the first call, so the controls and banner are set up once per
        // engine.
        mAnimationEngine.removeOnAnimationStartListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onInteractivityEvent(InteractivityType event) {
        // Interactivity events are only logged here.
        Log.v(TAG, "onInteractivityEvent: event=%s", event.toString());
    }

    /** Shows the audio input initialization error dialog */
    private Runnable mAudioInputInitializationError = new Runnable() {

        @Override
        public void run() {
            showDialog(DialogIds.AUDIO_INITIALIZATION_ERROR);
        }
    };
}
