package com.evvavo.sdk.android.view.thirdParty;

/**
 * What an ExternalBannerController tells its banner view.
 */
public interface ExternalAdListener {

    void onReceiveAd(ExternalBannerController bannerController);

    void onFailedToReceiveAd(ExternalBannerController bannerController);

    void onClick(ExternalBannerController bannerController);
}
