package com.evvavo.sdk.android;

import com.evvavo.sdk.android.datasource.responce.BaseResponse;

/**
 * Events of a BannerView, called on the main thread.
 */
public interface IBannerViewListener {

    void onBannerLoaded();

    /**
     * The response tells why: an ERROR with its message, OK_EMPTY, or the OK reply whose networks
     * all failed.
     */
    void onBannerLoadError(BaseResponse response);

    void onBannerClick();
}
