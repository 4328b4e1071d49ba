/*
 * Six callbacks from a video controller to its listener, each receiving the controller that fired
 * it; they cover the load result, the ad's showing and closing, and the video's start and end.
 */
package com.evvavo.sdk.android.view.thirdParty;

/**
 * What an ExternalVideoBannerController tells its VideoBanner.
 */
public interface ExternalVideoAdListener {

    void onReceiveAd(ExternalVideoBannerController bannerController);

    void onFailedToReceiveAd(ExternalVideoBannerController bannerController);

    void onShow(ExternalVideoBannerController bannerController);

    void onClose(ExternalVideoBannerController bannerController);

    void onVideoStarted(ExternalVideoBannerController bannerController);

    void onVideoFinished(ExternalVideoBannerController bannerController);
}
