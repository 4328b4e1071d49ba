package com.evvavo.sdk.android.view;

/**
 * Sizes of ad that a place can ask for, in dp.
 */
public enum BannerSize {
    BANNER_SIZE_320x50,
    BANNER_SIZE_468x60,
    BANNER_SIZE_728x90,
    BANNER_SIZE_FULLSCREEN
}
