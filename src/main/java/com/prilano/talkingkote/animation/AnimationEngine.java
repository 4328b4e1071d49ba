/*
 * Drives a frame-by-frame character animation on a SurfaceView through a timed draw loop built
 * from Android Handler messages. Public calls only post messages, and handleMessage makes every
 * state change on the handler's thread. Each DRAW_MSG lets either the replay FramesPlayer or the
 * ScreenUpdater pick the next frame. It then asks the LoadExecutor to load that frame, posts to
 * the DrawExecutor whatever bitmap has arrived since the last tick, and reposts itself after 80 or
 * 40 ms while mIsRunning is true. Surface creation builds both executors and starts drawing, and
 * surface destruction quits them. A State enum and listeners report each transition between
 * splash, idle, queued interactive animations, talking, listening, responding and replay.
 */
package com.prilano.talkingkote.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prilano.talkingkote.animation.interactivity.screen.Gesture;
import com.prilano.talkingkote.animation.interactivity.screen.Region;
import com.prilano.talkingkote.install.AnimationPackage;
import com.prilano.talkingkote.sounds.InternalSoundPlayer;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.SoundLevelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The no-argument Handler binds to the looper of the constructing thread, so every handleMessage
 * case, and all ScreenUpdater and FramesPlayer work, runs on that one thread. The executors report
 * back only through onBitmapLoaded.
 */
public class AnimationEngine extends Handler implements SurfaceHolder.Callback,LoadExecutor.OnBitmapLoadedListener {

    /**
     * Message codes dispatched in handleMessage. Each value must stay distinct; 8 is ADD_FIRST_MSG
     * further down and 9 follows INTERRUPT_MSG.
     */
    private static final int START_MSG = 1;
    private static final int STOP_MSG = 2;
    private static final int PAUSE_MSG = 3;
    private static final int RESUME_MSG = 4;
    private static final int DRAW_MSG = 5;
    private static final int SET_BITMAP_MSG = 6;
    /**
     * Milliseconds between draw ticks. 80 gives 12.5 frames per second; the 40 below, used while
     * talking or while a speaking replay fragment plays, gives 25.
     */
    public static final int DELAY = 80;
    public static final int SPEAK_ANIMATION_DELAY = 40;
    private static final int INTERRUPT_MSG = 7;
    private static final int REPLAY_MSG = 9;
    private static final int STOP_REPLAY_MSG = 10;
    private static final int START_LISTENING_MSG = 11;
    private static final int STOP_LISTENING_MSG = 12;
    private static final int ADD_FIRST_MSG = 8;
    private static final int START_TALKING_MSG = 13;
    private static final int STOP_TALKING_MSG = 14;
    private static final int START_SPLASH_MSG = 15;
    private static final int ENABLE_VOICE_DEMO = 16;
    private static final int DISABLE_VOICE_DEMO = 17;
    private static final int START_RESPONSE_MSG = 18;
    private static final int STOP_RESPONSE_MSG = 19;

    /**
     * Animation type names looked up in the set. SAY_TYPE serves getTalkingType, DEFAULT_TYPE is
     * the idle fallback, START_TYPE is what start() queues, and TALKING_TYPE supplies the
     * sound-driven and responding frames and the sound-level range.
     */
    private static final String SAY_TYPE = "talking";
    public static final String DEFAULT_TYPE = "idle";
    private static final String START_TYPE = "hello";
    private static final String TALKING_TYPE = "speaking";
    /**
     * Fetched once. Each entry into INTERACTIVITY, TALKING, RESPONDING or LISTENING calls
     * resetPickList on it.
     */
    private final AnimationType mDefaultAnimationType;
    /**
     * Set only between REPLAY_MSG and the end or stop of that replay. While it is set, DRAW_MSG
     * and SET_BITMAP_MSG go to it instead of the ScreenUpdater, and the start talking, listening
     * and responding messages are ignored.
     */
    private FramesPlayer mFramesPlayer;

    /**
     * Called at most once, when the replay runs out of frames, and then cleared. STOP_REPLAY_MSG
     * clears it without a call.
     */
    private FramesPlayerListener mFramesPlayerListener;
    /**
     * Null means the draw loop has never started. START_SPLASH_MSG begins the loop on null, or on
     * true when a resume came while there was no surface, so stop sets false rather than null.
     */
    private Boolean mIsRunning= null;

    /**
     * Changed only from runnables posted to this handler, so onCurrentAnimationTypeChange can
     * iterate it during a draw with no concurrent modification.
     */
    private List<OnAnimationStartListener> mOnAnimationStartListeners =
            new LinkedList<OnAnimationStartListener>();

    /**
     * Five packages at fixed indexes 0 to 4, each built from a pair of sizes in ascending order.
     * The initial capacity matches the entry count.
     */
    public static final List<AnimationPackage> sAnimationPackageList = new ArrayList<AnimationPackage>(5);
    static {
        sAnimationPackageList.add(0, new AnimationPackage(240, 360));
        sAnimationPackageList.add(1, new AnimationPackage(320, 480));
        sAnimationPackageList.add(2, new AnimationPackage(533, 800));
        sAnimationPackageList.add(3, new AnimationPackage(640, 960));
        sAnimationPackageList.add(4, new AnimationPackage(853, 1280));
    }

    /**
     * Last animation type name passed to onCurrentAnimationTypeChange; it is never reset, so it
     * keeps the last value across idle and stops.
     */
    private String mCurrentCode;
    private OnFrameChangedListener mOnFrameChangedListener;

    public enum State {
        SPLASH, IDLE, INTERACTIVITY, TALKING, LISTENING, REPLAYING, RESPONDING
    }

    /**
     * Starts in SPLASH, where onDraw paints only the splash screen until a handled message sets
     * another state.
     */
    private State mState = State.SPLASH;
    private StateChangeListener stateChangeListener;
    /**
     * Volatile because interrupt() writes it on the caller's thread before its message is queued,
     * while onDraw reads it on the handler thread.
     */
    private volatile boolean mIsRepeating=false;
    private final InternalSoundPlayer mInternalSoundPlayer;
    /**
     * While true, INTERRUPT_MSG is dropped; START_MSG and the talk and listen messages still act.
     */
    private boolean mIsDemoMode;
    private Context mContext;
    private AnimationSet mAnimationSet;
    private ScreenUpdater mScreenUpdater;
    private SurfaceHolder mSurfaceHolder;
    private DrawExecutor mDrawExecutor;
    private LoadExecutor mLoadExecutor;
    /**
     * Frame count of the primary speaking list, or 10 when there is no speaking type. It caps the
     * sound level so that a level maps onto a frame number.
     */
    private final int mMaxSoundLevel;
    private SoundLevelProvider mSoundLevelProvider;
    private static final String TAG = AnimationEngine.class.getSimpleName();
    private StatisticsManager mStatisticsManager;

    public AnimationEngine(SurfaceView surfaceView, AnimationSet animationSet,
                           InternalSoundPlayer soundPlayer, StatisticsManager statisticsManager){
        // The application context is kept so the engine does not hold the view's activity context.
        mContext = surfaceView.getContext().getApplicationContext();
        mAnimationSet = animationSet;
        mDefaultAnimationType = mAnimationSet.getAnimationType(DEFAULT_TYPE);
        mScreenUpdater = new ScreenUpdater();
        mSurfaceHolder = surfaceView.getHolder();
        // From here on, surface creation and destruction start and stop the draw loop until
        // onActivityDestroyed removes this callback.
        mSurfaceHolder.addCallback(this);
        mInternalSoundPlayer = soundPlayer;
        mStatisticsManager = statisticsManager;
        final AnimationType animationType = mAnimationSet.getAnimationType(TALKING_TYPE);
        if (animationType == null) {
            mMaxSoundLevel = 10;
        } else {
            mMaxSoundLevel = animationType.getPrimaryAnimationList().getCount();

        }
    }

    /**
     * Chooses and advances frames for every non-replay state. Its fields are touched only from
     * handleMessage, so they need no locking.
     */
    public class ScreenUpdater{

        /**
         * Latest loaded frame not yet drawn. It is owned here until handed to the draw executor,
         * and recycled if a newer frame replaces it first.
         */
        private Bitmap mCurrentBitmap;
        /**
         * 1-based number of the frame last requested. initAnimationListByType sets it to 0, and
         * the shared increment in onDraw moves it to 1 before the first load.
         */
        private int mCurrentFrameIndex;
        private AnimationList mCurrentAnimationList;
        /**
         * Queue of type codes played in order during INTERACTIVITY. The head is removed as each
         * code begins, so the list given to setInterruptedCode is consumed.
         */
        private List<String> mInterruptedCodes;
        private String mRepeatedCode;
        /**
         * When true, onDraw stops updating as soon as the state leaves INTERACTIVITY, so the last
         * drawn frame stays on screen until the next interrupt resets the flag.
         */
        private boolean mFreezeRequest;

        /**
         * Called once per draw tick. It picks a new list when none is current, advances the frame,
         * requests that frame's bitmap and draws any bitmap that arrived since the previous tick,
         * so the screen runs about one tick behind the requests.
         */
        public void onDraw(){
            if (mState == State.SPLASH) {
                mDrawExecutor.postDrawSplash();
            } else if (mState == State.INTERACTIVITY || !mFreezeRequest) {
                // The next queued code starts only after the current list has ended, which is when
                // the list is null.
                if (mState == State.INTERACTIVITY && mInterruptedCodes != null &&
                        !mInterruptedCodes.isEmpty() && mCurrentAnimationList == null) {
                    String interruptedCode = mInterruptedCodes.remove(0);
                    initAnimationListByType(interruptedCode);
                    // In repeat mode the last queued code is remembered, so it loops once the
                    // queue is empty.
                    if (mIsRepeating && mInterruptedCodes.isEmpty()) {
                        mRepeatedCode = interruptedCode;
                    }
                }
                if (mIsRepeating && mCurrentAnimationList == null) {
                    Log.v(TAG, "onDraw: repeating %s", mRepeatedCode);
                    initAnimationListByType(mRepeatedCode);
                }
                if (mState == State.TALKING) {
                    // the frame follows the current sound level
                    int soundLevel = mSoundLevelProvider.getSoundLevel(1, mMaxSoundLevel);
                    if (mCurrentAnimationList == null) {
                        initAnimationListByType(TALKING_TYPE);
                    }
                    mCurrentFrameIndex = soundLevel - 1;
                }
                // Responding advances here and again at the shared increment, so it plays every
                // second frame. With 10 frames it loads 2, 4, 6, 8 and 10, ends on the sixth tick
                // and picks a new random speaking list. The index is already 1 by the sound check,
                // so that check does not fire here.
                if (mState == State.RESPONDING) {
                    if (mCurrentAnimationList == null) {
                        initAnimationListByType(TALKING_TYPE);
                    }
                    mCurrentFrameIndex++;
                }
                // Listening with no list shows the listening screen instead of frames.
                // startListening clears the list, so this holds until something picks a new one.
                if (mState == State.LISTENING && mCurrentAnimationList == null) {
                    mDrawExecutor.postDrawListening();
                } else {
                    // Any other state with no list falls back to a random idle list.
                    if (mCurrentAnimationList == null) {
                        initAnimationListByType(DEFAULT_TYPE);
                    }

                    // An index of 0 means the list was just picked, so its sound starts, or the
                    // previous sound is stopped, exactly once per list.
                    if (mCurrentAnimationList != null && mCurrentFrameIndex == 0) {
                        final String sound = mCurrentAnimationList.getSound();
                        if (sound != null && mInternalSoundPlayer != null) {
                            mInternalSoundPlayer.play(sound);
                        } else {
                            mInternalSoundPlayer.stop();
                        }
                        // While repeating, listeners are always told sound is on; otherwise they
                        // are told whether this list has a sound.
                        if (mIsRepeating){
                            if (stateChangeListener != null) stateChangeListener.onSoundStateChanged(mState, true);
                        } else if (stateChangeListener != null) stateChangeListener.onSoundStateChanged(mState, sound != null);
                    }
                    mCurrentFrameIndex++;
                    if (mOnFrameChangedListener != null) {
                        // Talking frames come from the sound level rather than in sequence, so
                        // they use the cyclic callback.
                        if (isTalking()) {
                            mOnFrameChangedListener.onCyclicAnimationFrameChanged(
                                    mCurrentAnimationList, mCurrentFrameIndex);
                        } else {
                            mOnFrameChangedListener.onFrameChanged(
                                    mCurrentAnimationList, mCurrentFrameIndex);
                        }
                    }
                    // Frames 1 to count are loaded. For a 3-frame list, ticks load 1, 2 and 3; on
                    // the fourth tick the index is 4, the list ends, and the next tick picks the
                    // next code or an idle list.
                    if (mCurrentFrameIndex <= mCurrentAnimationList.getCount()) {
                        if (mLoadExecutor != null) {
                            mLoadExecutor.postLoadBitmap(mCurrentAnimationList, mCurrentFrameIndex);
                        }
                    } else {
                        mCurrentAnimationList = null;
                        // Interactivity ends only when no queued code remains and repeat mode is
                        // off. With a freeze request set, the move to IDLE also stops further
                        // drawing.
                        if ((mInterruptedCodes == null || mInterruptedCodes.isEmpty())
                                && mState == State.INTERACTIVITY && !mIsRepeating) {
                            Log.v(TAG, "onDraw: current animation ended. Starting idle animation");
                            setState(State.IDLE);
                        }
                    }
                    if (mCurrentBitmap != null) {
                        if (mDrawExecutor != null) {
                            mDrawExecutor.postDrawBitmap(mCurrentBitmap);
                        }
                        // Dropping the reference after handing the bitmap over keeps
                        // setCurrentBitmap from recycling a bitmap the draw executor now holds.
                        mCurrentBitmap = null;
                    }
                }
            } else {
                Log.v(TAG, "onDraw: mFreezeRequest, mState=%s", mState);
            }
        }

        public void setCurrentBitmap(Bitmap bitmap){
            // A frame that arrived but was never drawn is recycled, so only the newest is kept.
            if (mCurrentBitmap != null) mCurrentBitmap.recycle();
            mCurrentBitmap = bitmap;
        }

        /**
         * Replaces the queue, enters INTERACTIVITY and clears the current list, so the next tick
         * starts the first queued code at once, cutting off whatever was playing.
         */
        public void setInterruptedCode(List<String> code, boolean freezeRequest){
            Log.v(TAG, "setInterruptedCode: currentState=%s", mState);
            mFreezeRequest = freezeRequest;
            mInterruptedCodes = code;
            setState(State.INTERACTIVITY);
            mCurrentAnimationList = null;
            mDefaultAnimationType.resetPickList();
        }

        public void addFirst(String code){
            // Effective only during INTERACTIVITY. The code is put at the queue's head, so it
            // plays as soon as the current list ends.
            if (mState == State.INTERACTIVITY) mInterruptedCodes.add(0, code);
        }

        /**
         * Another interrupt is refused while interactive or splashing; the engine-level check also
         * refuses during replay.
         */
        public boolean isInteractable(){
            return mState != State.INTERACTIVITY && mState != State.SPLASH;
        }

        /**
         * Each start method below is ignored during INTERACTIVITY, so a queued animation is not
         * cut off. It clears the list and stops sound so the next tick begins the new mode from
         * its first frame.
         */
        public void startTalking(){
            if (mState != State.INTERACTIVITY) {
                mCurrentAnimationList = null;
                mInternalSoundPlayer.stop();
                setState(State.TALKING);
                mDefaultAnimationType.resetPickList();
            }
        }

        public void startResponding(){
            if (mState != State.INTERACTIVITY) {
                mCurrentAnimationList = null;
                mInternalSoundPlayer.stop();
                setState(State.RESPONDING);
                mDefaultAnimationType.resetPickList();
            }
        }

        /**
         * The stop methods act only in their own state, so a late stop does not end a different
         * mode.
         */
        public void stopResponding(){
            if (mState == State.RESPONDING){
                setToIdle();
            }
        }


        public void startListening(){
            if (mState != State.INTERACTIVITY) {
                mCurrentAnimationList = null;
                mInternalSoundPlayer.stop();
                setState(State.LISTENING);
                mDefaultAnimationType.resetPickList();
            }
        }

        public void stopTalking(){
            if (mState == State.TALKING) {
                setToIdle();
            }
        }

        public void stopListening(){
            // Unlike setToIdle, this neither clears the queue nor stops sound; the null list makes
            // the next tick pick an idle list.
            if (mState == State.LISTENING) {
                setState(State.IDLE);
            }
        }

        /**
         * Clears the queue, current list and sound, so the next tick starts a fresh idle list.
         */
        public void setToIdle(){
            if (mInterruptedCodes != null && !mInterruptedCodes.isEmpty()) mInterruptedCodes.clear();
            mInterruptedCodes = null;
            mCurrentAnimationList = null;
            if (mInternalSoundPlayer != null) mInternalSoundPlayer.stop();
            setState(State.IDLE);
        }

        public String getCurrentAnimationTypeName() {
            String currentAnimationTypeName = null;
            if (mCurrentAnimationList != null) {
                currentAnimationTypeName = mCurrentAnimationList.getAnimationTypeName();
            }
            return currentAnimationTypeName;
        }

        /**
         * Every caller reaches this with no current list, so an unknown type name leaves the list
         * null, and the idle fallback or the end-of-list branch takes over.
         */
        private void initAnimationListByType(String animationType) {
            final AnimationType type = mAnimationSet.getAnimationType(animationType);
            if (type != null) {
                mCurrentAnimationList = type.getRandomAnimationList();
            }
            if (mCurrentAnimationList != null) {
                onCurrentAnimationTypeChange(type.getName());
                // Only non-talking list starts are logged, so sound-driven talking does not log
                // once per list.
                if (!isTalking()) {
                    mStatisticsManager.logAnimationStart(type.getName() + '_' + mCurrentAnimationList.getName());
                }
            }
            // Reset even when nothing was picked, so the first onDraw increment always loads frame
            // 1 of a new list.
            mCurrentFrameIndex = 0;
        }
    }

    public void interruptSequence(String sequenceName){
        // Copied because the ScreenUpdater removes codes from the list it is given; the animation
        // set's own sequence must stay whole.
        List<String> list = new LinkedList<String>(mAnimationSet.getAnimationSequence(sequenceName));
        interrupt(list);
    }

    public void interrupt(String code) {
        interrupt(code, false);
    }

    public void interrupt(String code, boolean freezeRequest) {
        // A fresh mutable list is built, since addFirst and onDraw change the queue in place.
        LinkedList<String> list = new LinkedList<String>();
        list.add(code);
        interrupt(list, freezeRequest, false);
    }

    public void interrupt(List<String> code) {
        interrupt(code, false, false);
    }

    public void interrupt(List<String> code, boolean freezeRequest, boolean isRepeatingAnimation) {
        Log.v(TAG, "interrupt: freeze=%b, isRepeatingAnimation=%b", freezeRequest, isRepeatingAnimation);
        // Set immediately on the caller's thread, so repeat mode can change before this message is
        // handled and affect the animation still playing.
        mIsRepeating = isRepeatingAnimation;
        sendMessage(obtainMessage(INTERRUPT_MSG, freezeRequest ? 1 : 0, 0, code));
    }

    public void interruptAndRepeat(List<String> code) {
        Log.v(TAG, "interruptAndRepeat: animations.size=%d", code.size());
        interrupt(code, false, true);
    }

    public void pause(boolean shouldFillDefaultImage) {
        // Passing true also drops any queued or playing animation back to idle.
        sendPause(shouldFillDefaultImage);
    }

    public void resume(){
        sendResume();
    }


    public void start() {
        // Queues the hello animation as a one-code interaction through START_MSG.
        start(START_TYPE);
    }

    private void start(String animationType) {
        LinkedList<String> list = new LinkedList<String>();
        list.add(animationType);
        sendMessage(obtainMessage(START_MSG, list));
    }

    // Plays back recorded video fragments frame set by frame set
    private class FramesPlayer {

        /**
         * Walks the fragments and, within each fragment, its frame sets, keeping both iterators
         * between ticks so play resumes where the previous tick stopped.
         */
        private ListIterator<VideoFragment> mVideoFragmentsIterator;
        private ListIterator<FramesSet> mFramesSetIterator;
        private Bitmap mCurrentBitmap;
        private FramesSet mCurrentFramesSet;
        /**
         * Frame number last requested from the current set. It is set one below the set's start so
         * the first increment lands on the start frame.
         */
        private int mCurrentFrameIndex;
        /**
         * Taken from the most recent fragment read; DRAW_MSG uses it to pick the 40 ms speaking
         * delay.
         */
        private boolean mIsSpeaking;

        private FramesPlayer(LinkedList<VideoFragment> fragments){
            mVideoFragmentsIterator = fragments.listIterator();
        }

        /**
         * Returns true while a frame set is playing. It returns false once all fragments are used
         * up, after drawing any last bitmap, and handleMessage then ends the replay.
         */
        public boolean onDraw() {
            boolean drawRequested = false;
            // For a set from 5 to 7, the index starts at 4 and ticks request 5, 6 and 7; on the
            // fourth tick the index 7 reaches the finish, so the next set is taken.
            if (mCurrentFramesSet != null &&
                    mCurrentFrameIndex >= mCurrentFramesSet.getFinishFrameIndex()) {
                mCurrentFramesSet = null;
            }
            if (mCurrentFramesSet == null) {
                mCurrentFramesSet = getNextFramesSet();
                if (mCurrentFramesSet != null) {
                    mCurrentFrameIndex = mCurrentFramesSet.getStartFrameIndex() - 1;
                }
            }
            if (mCurrentFramesSet == null) {
                if (mCurrentBitmap != null) {
                    if (mDrawExecutor != null) {
                        mDrawExecutor.postDrawBitmap(mCurrentBitmap);
                    }
                    mCurrentBitmap = null;
                }
            } else {
                mCurrentFrameIndex++;
                // Loading stops past the finish frame, but a bitmap that arrived is still drawn
                // below.
                if (mCurrentFrameIndex <= mCurrentFramesSet.getFinishFrameIndex()) {
                    if (mLoadExecutor != null) {
                        Log.v(TAG, "onDraw: try to load frameIndex=%d", mCurrentFrameIndex);
                        mLoadExecutor.postLoadBitmap(mCurrentFramesSet.getAnimationList(),
                                mCurrentFrameIndex);
                    }
                }
                if (mCurrentBitmap != null) {
                    if (mDrawExecutor != null) {
                        mDrawExecutor.postDrawBitmap(mCurrentBitmap);
                    }
                    mCurrentBitmap = null;
                }
                drawRequested = true;
            }
            return drawRequested;
        }

        /**
         * Same ownership rule as the ScreenUpdater: an undrawn frame is recycled when replaced.
         */
        public void setCurrentBitmap(Bitmap bitmap){
            if (mCurrentBitmap != null) mCurrentBitmap.recycle();
            mCurrentBitmap = bitmap;
        }

        /**
         * Takes the next set of the current fragment if any; otherwise it moves through fragments
         * until one yields a set. It returns null when the fragments run out.
         */
        private FramesSet getNextFramesSet() {
            FramesSet result = null;
            if (mFramesSetIterator != null && mFramesSetIterator.hasNext()) {
                result = mFramesSetIterator.next();
            } else {
                // A fragment with no frame sets keeps the old, exhausted iterator, so hasNext
                // fails and the loop moves on to the next fragment.
                while (result == null) {
                    VideoFragment videoFragment = null;
                    if (mVideoFragmentsIterator != null && mVideoFragmentsIterator.hasNext()) {
                        videoFragment = mVideoFragmentsIterator.next();
                    }
                    if (videoFragment != null) {
                        mIsSpeaking = videoFragment.isSpeaking();
                        LinkedList<FramesSet> framesSets = videoFragment.getFramesSets();
                        if (framesSets != null && !framesSets.isEmpty()) {
                            mFramesSetIterator = framesSets.listIterator();
                        }
                        if (mFramesSetIterator != null && mFramesSetIterator.hasNext()) {
                            result = mFramesSetIterator.next();
                        }
                        // Sound changes only when a fragment actually yields a set: its file's
                        // name is played, or sound stops if it has none.
                        if (result != null) {
                            final String soundPath = videoFragment.getSoundPath();
                            if (soundPath != null) {
                                Log.v(TAG, "getNextFramesSet: soundPath=%s", soundPath);
                                final String sound = new File(soundPath).getName();
                                if (sound != null && mInternalSoundPlayer != null) {
                                    mInternalSoundPlayer.play(sound);
                                }
                            } else if (mInternalSoundPlayer != null) {
                                mInternalSoundPlayer.stop();
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * getDispatchedCodes(true) names codes that trigger onAnimationStart, and
     * getDispatchedCodes(false) names codes excluded from triggering it; either may be null.
     */
    public interface OnAnimationStartListener {
        void onAnimationStart();
        Set<String> getDispatchedCodes(boolean setForInclusion);
    }

    public interface FramesPlayerListener {
        void onPlayingStop();
    }
    /**
     * Immediate draw that begins a loop; later ticks reschedule themselves in the DRAW_MSG case.
     */
    private void sendDraw(){
        sendEmptyMessage(DRAW_MSG);
    }
    private void sendPostponedDraw(int delay){
        sendEmptyMessageDelayed(DRAW_MSG, delay);
    }
    private void sendStop() {sendEmptyMessage(STOP_MSG);}
    private void sendPause(boolean shouldFillDefaultImage) {
        sendMessage(obtainMessage(PAUSE_MSG, shouldFillDefaultImage ? 1 : 0, 0));
    }

    private void sendResume() {
        sendEmptyMessage(RESUME_MSG);
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Each new surface gets new draw and load executors when START_SPLASH_MSG is handled.
        startSplash();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Quits both executors and cancels pending draws; the loop restarts only with a new
        // surface.
        sendStop();
    }

    private void startSplash(){
        sendEmptyMessage(START_SPLASH_MSG);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Posted as a message so the bitmap is stored on the handler thread whatever thread the
        // loader calls from.
        sendSetBitmap(bitmap);
    }

    private void sendSetBitmap(Bitmap bitmap) {
        sendMessage(obtainMessage(SET_BITMAP_MSG, bitmap));
    }

    private void onCurrentAnimationTypeChange(String code) {
        // Reference comparison: listeners fire only when the name object differs from the last
        // one.
        if (mCurrentCode != code) {
            mCurrentCode = code;
            for (OnAnimationStartListener listener: mOnAnimationStartListeners) {
                Set<String> dispatchedCodesForInclusions = listener.getDispatchedCodes(true);
                Set<String> dispatchedCodesForExclusions = listener.getDispatchedCodes(false);
                // Both checks run, so a listener whose inclusion set contains the code and whose
                // exclusion set lacks it gets two calls for one change.
                if (dispatchedCodesForInclusions != null &&
                        dispatchedCodesForInclusions.contains(code)) {
                    listener.onAnimationStart();
                }
                if (dispatchedCodesForExclusions != null &&
                        !dispatchedCodesForExclusions.contains(code)) {
                    listener.onAnimationStart();
                }
            }
        }
    }

    public void setOnFrameChangedListener(OnFrameChangedListener l) {
        mOnFrameChangedListener = l;
    }

    public Map<Integer, Region> getRegions(){
        return mAnimationSet.getRegions();
    }

    public Map<Gesture.Type, Gesture> getGestures(){
        return  mAnimationSet.getGestures();
    }

    private void setState(State state) {
        Log.v(TAG, "setState: state=%s", state);
        // Listeners hear only real changes, but the field is written in every case.
        if (mState != state && stateChangeListener != null) {
            stateChangeListener.onStateChanged(state);
        }
        mState = state;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START_MSG:
                // Assigned directly, so listeners see only the single change to INTERACTIVITY made
                // next, not a splash-to-idle step.
                mState = State.IDLE;
                mScreenUpdater.setInterruptedCode((List<String>) msg.obj, false);

                break;
            case INTERRUPT_MSG :
                // Interrupts are dropped in voice demo mode; arg1 carries the freeze flag.
                if (!mIsDemoMode) mScreenUpdater.setInterruptedCode((List<String>) msg.obj, msg.arg1 > 0);
                break;
            case ADD_FIRST_MSG :
                mScreenUpdater.addFirst((String) msg.obj);
                break;
            case SET_BITMAP_MSG:
                // During replay, loaded frames belong to the FramesPlayer.
                if (mFramesPlayer != null) {
                    mFramesPlayer.setCurrentBitmap((Bitmap) msg.obj);
                } else {
                    mScreenUpdater.setCurrentBitmap((Bitmap) msg.obj);
                }
                break;
            case DRAW_MSG:
                // Default tick delay, shortened below for talking or speaking fragments.
                int delay = DELAY;
                if (mFramesPlayer != null) {
                    // When the replay runs dry, its listener is told once, the player is dropped
                    // and the ScreenUpdater restarts from idle.
                    if (!mFramesPlayer.onDraw()) {
                        if (mFramesPlayerListener != null) {
                            mFramesPlayerListener.onPlayingStop();
                            mFramesPlayerListener = null;
                        }
                        mFramesPlayer = null;
                        mScreenUpdater.setToIdle();
                    } else if (mFramesPlayer.mIsSpeaking) {
                        Log.v(TAG, "handleMessage: mIsSpeaking=%b", mFramesPlayer.mIsSpeaking);
                        delay = SPEAK_ANIMATION_DELAY;
                    }
                } else {
                    mScreenUpdater.onDraw();
                    if (isTalking()) delay = SPEAK_ANIMATION_DELAY;
                }
                // Reposting only while running keeps the loop alive; PAUSE and STOP both set false
                // and remove pending draws, which ends the chain.
                if (mIsRunning) {
                    sendPostponedDraw(delay);
                }
                break;
            case PAUSE_MSG:
                // A loop that never started is left null, so a later START_SPLASH_MSG still starts
                // it.
                if (mIsRunning != null) {
                    removeMessages(DRAW_MSG);
                    mIsRunning = false;
                }
                if (msg.arg1 == 1) mScreenUpdater.setToIdle();
                mInternalSoundPlayer.pause();
                break;
            case RESUME_MSG:
                // Resuming drops back to idle unless a replay is in progress, so a replay
                // continues where it paused.
                if (mState != State.REPLAYING) {
                    mScreenUpdater.setToIdle();
                }
                // A non-null draw executor means START_SPLASH_MSG has run, which leaves mIsRunning
                // non-null, so the negation is defined here.
                if (mDrawExecutor != null && !mIsRunning) {
                    mIsRunning = true;
                    sendDraw();
                } else if (mDrawExecutor == null && mIsRunning != null) {
                    // No surface since a stop: START_SPLASH_MSG starts the loop when it is back.
                    mIsRunning = true;
                }
                mInternalSoundPlayer.resume();
                break;
            case STOP_MSG:
                if (mDrawExecutor != null) {
                    // Executors are quit before their references are cleared, so no new loads or
                    // draws can reach them.
                    mDrawExecutor.quit();
                }
                if (mLoadExecutor != null) {
                    mLoadExecutor.quit();
                }
                removeMessages(DRAW_MSG);
                mIsRunning = false;
                mDrawExecutor = null;
                mLoadExecutor = null;
                break;
            case REPLAY_MSG:
                // The player replaces the ScreenUpdater for drawing from the next tick; the
                // ScreenUpdater's state is kept until the replay ends.
                Pair<LinkedList<VideoFragment>, FramesPlayerListener> replay =
                        (Pair<LinkedList<VideoFragment>, FramesPlayerListener>) msg.obj;
                mFramesPlayerListener = replay.second;
                mFramesPlayer = new FramesPlayer(replay.first);
                setState(State.REPLAYING);
                break;
            case STOP_REPLAY_MSG:
                // Unlike a natural end, the replay listener is not called.
                mFramesPlayerListener = null;
                mFramesPlayer = null;
                mScreenUpdater.setToIdle();
                break;
            case START_LISTENING_MSG:
                // Talking, listening and responding start only while the loop runs and no replay
                // is active; otherwise the request is lost.
                if (mIsRunning != null && mIsRunning &&
                        mFramesPlayer == null) {
                    mScreenUpdater.startListening();
                }
                break;
            case START_RESPONSE_MSG:
                if (mIsRunning != null && mIsRunning &&
                    mFramesPlayer == null) {
                    mScreenUpdater.startResponding();
                }
                break;
            case STOP_LISTENING_MSG:
                mScreenUpdater.stopListening();
                break;
            case STOP_RESPONSE_MSG:
                mScreenUpdater.stopResponding();
                break;
            case START_TALKING_MSG:
                if (mIsRunning != null && mIsRunning &&
                        mFramesPlayer == null) {
                    mScreenUpdater.startTalking();
                }
                break;
            case STOP_TALKING_MSG :
                mScreenUpdater.stopTalking();
                break;
            case START_SPLASH_MSG:
                // Executors are rebuilt for the new surface holder and sized from the animation
                // set.
                mDrawExecutor = new DrawExecutor(mSurfaceHolder, mContext,
                        mAnimationSet.getWidth(), mAnimationSet.getHeight(),
                        mAnimationSet.getListeningScreenPath(),
                        mAnimationSet.getSplashScreenPath());
                mLoadExecutor = new LoadExecutor(mContext, this);
                mDrawExecutor.init();
                mLoadExecutor.init();
                // After a stop mIsRunning is false, not null, so a surface recreated while paused
                // gets only one frame here; the loop restarts on resume.
                if (mIsRunning == null || mIsRunning) {
                    mIsRunning = true;
                    sendDraw();
                } else {
                    mScreenUpdater.onDraw();
                }
                break;
            case ENABLE_VOICE_DEMO:
                // Only INTERRUPT_MSG reads this flag.
                mIsDemoMode = true;
                break;
            case DISABLE_VOICE_DEMO:
                mIsDemoMode = false;
                break;
            default:
                break;
        }
    }

    public String getCurrentAnimationTypeName() {
        return mScreenUpdater.getCurrentAnimationTypeName();
    }

    public boolean isInteractable() {
        // Replay blocks interaction as well as splash and interactive states.
        return mFramesPlayer == null && mScreenUpdater.isInteractable();
    }

    public boolean isSplashing(){
        return  mState == State.SPLASH;
    }

    public boolean isReplayMode() {
        return mFramesPlayer != null;
    }

    public void addOnAnimationStartListener(final OnAnimationStartListener listener) {
        // Posted so the list changes on the handler thread only.
        post(new Runnable() {
            @Override
            public void run() {
                mOnAnimationStartListeners.add(listener);
            }
        });
    }

    public void removeOnAnimationStartListener(final OnAnimationStartListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                mOnAnimationStartListeners.remove(listener);
            }
        });
    }

    public String getCurrentCode() {
        return mCurrentCode;
    }

    public void addFirst(String animationType){
        // Put at the front of the queue so the code is queued before pending draws can end the
        // current interaction.
        sendMessageAtFrontOfQueue(obtainMessage(ADD_FIRST_MSG, animationType));
    }

    public boolean hasAnimationToPlay(String code){
        return mAnimationSet != null && mAnimationSet.containsType(code);
    }

    public boolean hasAnimationSequenceToPlay(String code){
        return mAnimationSet != null && mAnimationSet.containsSequence(code);
    }

    public void replay(LinkedList<VideoFragment> fragments, FramesPlayerListener l) {
        // The listener is set with the frames player when REPLAY_MSG is handled, so the end of a
        // previous replay on the handler thread cannot clear it.
        sendMessageAtFrontOfQueue(obtainMessage(REPLAY_MSG,
                new Pair<LinkedList<VideoFragment>, FramesPlayerListener>(fragments, l)));
    }

    public void stopReplay() {
        sendMessageAtFrontOfQueue(obtainMessage(STOP_REPLAY_MSG));
    }

    public void startListening() {
        // Front-of-queue messages run ahead of pending draws and bitmaps; several sent in a row
        // run in reverse order of sending.
        sendMessageAtFrontOfQueue(obtainMessage(START_LISTENING_MSG));
    }

    public void stopListening() {
        sendMessageAtFrontOfQueue(obtainMessage(STOP_LISTENING_MSG));
    }

    public void startTalking(){
        sendMessageAtFrontOfQueue(obtainMessage(START_TALKING_MSG));
    }

    public void startResponse(){
        sendMessageAtFrontOfQueue(obtainMessage(START_RESPONSE_MSG));
    }

    public void stopResponse(){
        sendMessageAtFrontOfQueue(obtainMessage(STOP_RESPONSE_MSG));
    }

    public void stopTalking(){
        sendMessageAtFrontOfQueue(obtainMessage(STOP_TALKING_MSG));
    }

    public void enableVoiceDemo(){
        sendMessageAtFrontOfQueue(obtainMessage(ENABLE_VOICE_DEMO));
    }

    public void disableVoiceDemo(){
        sendMessageAtFrontOfQueue(obtainMessage(DISABLE_VOICE_DEMO));
    }


    /**
     * Reads the state field without a lock, so a call from another thread may see a slightly stale
     * value.
     */
    public boolean isTalking() {
        return mState == State.TALKING;
    }

    public List<String> getAnimationCodesBySequenceName(String sequenceName){
        return mAnimationSet.getAnimationSequence(sequenceName);
    }

    public interface StateChangeListener {
        void onStateChanged(State state);
        void onSoundStateChanged(State state, boolean hasSound);
    }

    public void setStateChangedListener(StateChangeListener stateChangeListener){
        this.stateChangeListener = stateChangeListener;
    }

    public AnimationType getTalkingType(){
        // Uses the "talking" type, which is separate from the "speaking" type that drives drawing.
        return mAnimationSet.getAnimationType(SAY_TYPE);
    }

    public AnimationType getIdleType(){
        return mAnimationSet.getAnimationType(DEFAULT_TYPE);
    }

    public void setSoundLevelProvider(SoundLevelProvider soundLevelProvider){
        // Must be set before TALKING is entered, since each talking tick queries it.
        mSoundLevelProvider = soundLevelProvider;
    }

    public void onActivityDestroyed() {
        if (mSurfaceHolder != null) {
            // After this, surface events no longer start or stop the loop; messages already queued
            // still run.
            mSurfaceHolder.removeCallback(this);
        }
    }
}
