/*
 * Wraps one AdMob interstitial. The constructor sets its ad unit, and loadBanner installs a
 * listener that turns AdMob's events into ExternalFullscreenAdListener calls, then starts the
 * request. showBanner shows the loaded ad. Pause, resume and destroy keep the parent's empty
 * bodies.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob interstitial for the ad unit in the "adunitid" setting.
 */
public class AdmobFullscreenBannerController extends ExternalFullscreenBannerController {
    InterstitialAd interstitialAd;

    public AdmobFullscreenBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        interstitialAd = new InterstitialAd(activity);
        // A non-String value under "adunitid" throws ClassCastException here, at construction.
        interstitialAd.setAdUnitId((String) externalBannerInfo.getNetworkSettings().get("adunitid"));
    }

    @Override
    public void loadBanner(final ExternalFullscreenAdListener adListener) {
        // The listener is set again at each load, so events go to the latest adListener passed in.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adListener.onReceiveAd(AdmobFullscreenBannerController.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdsLogger.Log("Admob interstitial failed: " + errorCode);
                adListener.onFailedToReceiveAd(AdmobFullscreenBannerController.this);
            }

            @Override
            public void onAdLeftApplication() {
                // The user followed the ad out of the app.
                adListener.onClick(AdmobFullscreenBannerController.this);
            }

            @Override
            public void onAdClosed() {
                adListener.onClose(AdmobFullscreenBannerController.this);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showBanner() {
        // Before the ad has loaded this does nothing and sends no callback.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
