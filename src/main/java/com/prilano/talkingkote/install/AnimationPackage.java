package com.prilano.talkingkote.install;

/**
 * Frame size of one of the animation packages that the backend offers.
 */
public class AnimationPackage {

	private final int width, height;

	public AnimationPackage(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
