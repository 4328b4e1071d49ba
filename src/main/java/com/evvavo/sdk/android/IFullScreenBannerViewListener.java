package com.evvavo.sdk.android;

/**
 * Events of a FullScreenBanner, called on the main thread.
 */
public interface IFullScreenBannerViewListener extends IBannerViewListener {

    void onBannerClose();
}
