/*
 * Adapts Unity Ads to the video controller interface. loadBanner initializes the SDK with the
 * "gameid" setting and a listener that turns each SDK event into the matching
 * ExternalVideoAdListener call, with fetch results becoming onReceiveAd or onFailedToReceiveAd.
 * showBanner plays an ad only when the SDK reports that one can be shown.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;

public class ApplifierBannerController extends ExternalVideoBannerController {
    ExternalVideoAdListener adListener;
    ExternalBannerInfo externalBannerInfo;
    Activity activity;

    public ApplifierBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        this.activity = activity;
        this.externalBannerInfo = externalBannerInfo;
    }

    @Override
    public void showBanner() {
        // When no ad can be shown, it only logs, so no listener method fires.
        if (UnityAds.canShowAds()){
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("useDeviceOrientationForVideo", false);
            UnityAds.show(options);
        }else {
            AdsLogger.Log("Applifier banner: nothing to show");
        }
    }

    @Override
    public void loadBanner(final ExternalVideoAdListener adListener) {
        this.adListener = adListener;
        // The callbacks use the final parameter rather than the field, so each init's events go to
        // the listener passed with that call.
        UnityAds.init(activity, (String) externalBannerInfo.getNetworkSettings().get("gameid"), new IUnityAdsListener() {
            @Override
            public void onHide() {
                adListener.onClose(ApplifierBannerController.this);
            }

            @Override
            public void onShow() {
                adListener.onShow(ApplifierBannerController.this);
            }

            @Override
            public void onVideoStarted() {
                adListener.onVideoStarted(ApplifierBannerController.this);
            }

            @Override
            public void onVideoCompleted(String itemKey, boolean skipped) {
                // Reported as finished whether or not the video was skipped; the item key is not
                // passed on.
                adListener.onVideoFinished(ApplifierBannerController.this);
            }

            @Override
            public void onFetchCompleted() {
                adListener.onReceiveAd(ApplifierBannerController.this);
            }

            @Override
            public void onFetchFailed() {
                adListener.onFailedToReceiveAd(ApplifierBannerController.this);
            }
        });
    }

}
