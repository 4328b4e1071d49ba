/*
 * Callbacks from a fullscreen controller to its listener, each receiving the controller that fired
 * it; FullScreenBanner answers onFailedToReceiveAd by trying the next network.
 */
package com.evvavo.sdk.android.view.thirdParty;

/**
 * What an ExternalFullscreenBannerController tells its FullScreenBanner.
 */
public interface ExternalFullscreenAdListener {

    void onReceiveAd(ExternalFullscreenBannerController bannerController);

    void onFailedToReceiveAd(ExternalFullscreenBannerController bannerController);

    void onClick(ExternalFullscreenBannerController bannerController);

    void onClose(ExternalFullscreenBannerController bannerController);
}
