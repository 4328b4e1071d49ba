/*
 * Records a run of frame indices from one AnimationList. The start index is fixed at construction,
 * and the finish index starts equal to it and is moved by setFinishFrameIndex. canBeAppendedBy
 * decides whether a new frame may extend the run.
 */
package com.prilano.talkingkote.animation;

public class FramesSet {
    private AnimationList mAnimationList;
    private int mStartFrameIndex;
    private int mFinishFrameIndex;

    public FramesSet(AnimationList animation, int index) {
        mAnimationList = animation;
        mStartFrameIndex = index;
        mFinishFrameIndex = index;
    }

    public void setFinishFrameIndex(int finishFrameIndex) {
        mFinishFrameIndex = finishFrameIndex;
    }

    public String getPathFormat() {
        return mAnimationList.getPathFormat();
    }

    public int getStartFrameIndex() {
        return mStartFrameIndex;
    }

    public int getFinishFrameIndex() {
        return mFinishFrameIndex;
    }

    public int getFullAnimationFramesCount() {
        return mAnimationList.getCount();
    }

    /**
     * Requires the same type name and name, and an index strictly after the current finish. For
     * example, finish 5 accepts 6 or 9 (gaps are allowed) but rejects 5.
     */
    public boolean canBeAppendedBy(AnimationList animation, int frameIndex) {
        return mAnimationList.getAnimationTypeName().equals(animation.getAnimationTypeName())
                && mAnimationList.getName().equals(animation.getName())
                && (mFinishFrameIndex < frameIndex);
    }

    public AnimationList getAnimationList() {
        return mAnimationList;
    }

    public String dump() {
        return String.format("Animation list: [%s], start [%d], finish [%d]",
                mAnimationList.getPathFormat(), mStartFrameIndex, mFinishFrameIndex);
    }
}
