package com.evvavo.sdk.android.view;

/**
 * Kind of view that asks for an ad.
 */
public enum BannerType {
    BANNER,
    FULLSCREEN,
    VIDEO
}
