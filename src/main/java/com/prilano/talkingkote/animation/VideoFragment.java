/*
 * Collects the frames to play as an ordered list of FramesSet runs, together with a sound path and
 * a speaking flag. appendFramesSet either extends the last run or starts a new one, and the count
 * methods sum over the runs.
 */
package com.prilano.talkingkote.animation;

import java.util.LinkedList;

public class VideoFragment {
    private LinkedList<FramesSet> mFramesSets = new LinkedList<>();
    private String mSoundPath;
    private boolean mIsSpeaking;

    public void setSoundPath(String soundPath) {
        mSoundPath = soundPath;
    }

    public String getSoundPath() {
        return mSoundPath;
    }

    public LinkedList<FramesSet> getFramesSets() {
        return mFramesSets;
    }

    public FramesSet[] getFramesSetsArray() {
        return mFramesSets.toArray(new FramesSet[0]);
    }

    public int getStartFrameIndex() {
        return mFramesSets.isEmpty() ? 0 : mFramesSets.getFirst().getStartFrameIndex();
    }

    /**
     * Counts inclusive index ranges. For example, runs 0-4 and 10-12 give 5 + 3 = 8, even though
     * indices 5 to 9 are skipped.
     */
    public int getFramesCount() {
        int total = 0;
        for (FramesSet fs : mFramesSets) {
            total += fs.getFinishFrameIndex() - fs.getStartFrameIndex() + 1;
        }
        return total;
    }

    /**
     * Adds each run's whole list length, so one AnimationList split into two runs is counted
     * twice.
     */
    public int getFullAnimationFramesCount() {
        int total = 0;
        for (FramesSet fs : mFramesSets) {
            total += fs.getFullAnimationFramesCount();
        }
        return total;
    }

    public void appendFramesSet(AnimationList animation, int frameIndex) {
        FramesSet lastFramesSet = !mFramesSets.isEmpty() ? mFramesSets.getLast() : null;
        if (lastFramesSet != null) {
            // Frames of a "speaking" animation always start a new run, so each one becomes a
            // single-frame set.
            if (!lastFramesSet.canBeAppendedBy(animation, frameIndex)
                    || animation.getAnimationTypeName().equals("speaking")) {
                lastFramesSet = null;
            }
        }
        if (lastFramesSet == null) {
            lastFramesSet = new FramesSet(animation, frameIndex);
            mFramesSets.add(lastFramesSet);
        }
        // For a new set this leaves finish equal to start; for an extended set it moves the finish
        // to the new index.
        lastFramesSet.setFinishFrameIndex(frameIndex);
    }

    public void setSpeaking(boolean isSpeaking) {
        mIsSpeaking = isSpeaking;
    }

    public boolean isSpeaking() {
        return mIsSpeaking;
    }
}
