package com.evvavo.sdk.android;

import com.evvavo.sdk.android.datasource.responce.BaseResponse;

/**
 * Events of a VideoBanner, called on the main thread.
 */
public interface IVideoBannerListener {

    void onBannerLoaded();

    void onBannerLoadError(BaseResponse response);

    void onBannerOpen();

    void onBannerClose();

    void onVideoStarted();

    void onVideoCompleted();
}
