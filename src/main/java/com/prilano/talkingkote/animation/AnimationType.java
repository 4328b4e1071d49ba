package com.prilano.talkingkote.animation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnimationType {

	public enum Location {
		assets, external
	}
	
	private final String name;
	private final String path;
	private final String mPrimaryList;

	private Map<String, AnimationList> animations = new HashMap<String, AnimationList>();
	private ArrayList<AnimationListHolder> pickList;
	private int pickCount;
	private int pickSize;
	
	/**
	 * 
	 * @param name        The animation type's name.
	 * @param parentPath  The path where this animation types is located.
	 * @param primaryList name of the list that plays at the beginning when gesture
	 * is detected
	 */
	public AnimationType(String name, String parentPath, String primaryList) {
		this.name = name;
		mPrimaryList = primaryList;
		// Lists of this type live under parentPath/name.
		path = String.format("%s/%s", parentPath, name);
	}

	public String getName() {
		return name;
	}

	public void addAnimationList(String name, int count, File sound) {
		final AnimationList animation = new AnimationList(this.name, name, count, path, sound);
		// A list added with a name already in use replaces the earlier one.
		animations.put(name, animation);
	}

	public int getAnimationListSize() {
		return animations.size();
	}
	
	public AnimationList getPrimaryAnimationList() {
		return animations.get(mPrimaryList);
	}
	
	/**
	 * Algorithm explanation.
	 * 
	 * The primary list is the default choice and is excluded
	 * from the pick list, which holds all other lists.
	 * 
	 * With this pick list, we choose randomly the next not yet
	 * played animation list and mark it as played. When all are
	 * played, the pick list is rebuilt.
	 * 
	 * Whether a non-primary list is picked at all depends on a
	 * probability that rises with each consecutive miss.
	 */
	public AnimationList getRandomAnimationList() {
		String theName = mPrimaryList;

		if (animations.size() > 1) {
			if (pickList == null) {
				// Building or rebuilding the list uses up this call, which returns the primary
				// list.
				createPickList();
			} else if (pickSize == 0) {
				resetPickList();
			} else if (toBeOrNotToBe(probabilities[pickCount])) {
				// Picks an index in 0..pickSize-1 among the lists not yet played.
				int pick = pickNumber(pickSize-1);
				try {
					theName = pickAnimationListName(pick);
					pickSize--;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// If the name cannot be found, the round ends and the list is rebuilt.
					pickSize = 0;
				}
				pickCount = 0;
				
				if (pickSize == 0) {
					resetPickList();
				}
			} else {
				pickCount++;
				if (pickCount >= probabilities.length) {
					pickCount = probabilities.length - 1;
				}
			}
		}
		
		// Returns null if no list was added under the primary name.
		return animations.get(theName);
	}
	
	/* Chance of picking a non-primary list, indexed by the number of
	 * consecutive misses, so that the primary list is not played every time.
	 */
	static private final double[] probabilities = { 0, 0.4, 0.5, 0.6, 0.8, 1 };
	
	static private int pickNumber(int endNumber) {
		// Maps [0,1000) onto 0..endNumber. With endNumber 2, 734.6 % 3 is 2.6, which truncates to
		// 2.
		return (int) ((Math.random() * 1000) % (endNumber + 1));
	}
	
	static private boolean toBeOrNotToBe(double probability) {
		return Math.random() < probability;
	}

	/*
	 * Tracks whether an animation list has already been
	 * played in the current pick round.
	 */
	private static class AnimationListHolder {
		private String animationName;
		private boolean isPlayed;
		
		private AnimationListHolder(String name) {
			animationName = name;
			isPlayed = false;
		}
		
		private boolean isPlayed() {
			return isPlayed;
		}
		
		private void setPlayed(boolean played) {
			isPlayed = played;
		}
		
		private String getAnimationName() {
			return animationName;
		}
	}
	
	/*
	 * Drops the pick list so that it is rebuilt on a later pick.
	 */
	public void resetPickList() {
		pickList = null;
	}

	/*
	 * Builds the pick list from all animation lists except the primary one.
	 */
	private void createPickList() {
		pickList = new ArrayList<AnimationType.AnimationListHolder>();
		
		Set<String> animationListNames = animations.keySet();
		for (String animationListName : animationListNames) {
			if (!(animationListName.equals(mPrimaryList))) {
				pickList.add(new AnimationListHolder(animationListName));
			}
		}
		
		pickSize = pickList.size();
	}

	/*
	 * Returns the name of the n-th not yet played list and marks it as played.
	 */
	private String pickAnimationListName(int byNumberOfItemInPickList) {

		int k = 0;
		for (AnimationListHolder animationListHolder : pickList) {
			// Only unplayed entries advance k, so index n means the n-th unplayed list.
			if ((k == byNumberOfItemInPickList)
					&& (!animationListHolder.isPlayed())) {
				animationListHolder.setPlayed(true);
				return animationListHolder.getAnimationName();
			} else {
				if (!animationListHolder.isPlayed) {
					k++;
				}
			}
		}
		throw new IllegalArgumentException("Unable to get name by index");
	}
}
