/*
 * Shows an AdMob banner inside a BaseBannerView. The constructor sizes an AdView and sets its unit
 * ID from the "adunitid" setting, and loadBanner attaches a listener and requests an ad. When an
 * ad loads, the banner view's content is replaced by the AdView and the listener hears
 * onReceiveAd, while opening the ad is reported as a click. Pause, resume and destroy are
 * forwarded to the AdView.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.view.BaseBannerView;

public class AdmobBannerController extends ExternalBannerController {
    BaseBannerView bannerView;
    AdView adView;
    ExternalBannerInfo externalBannerInfo;

    public AdmobBannerController(BaseBannerView bannerView, ExternalBannerInfo externalBannerInfo) {
        this.bannerView = bannerView;
        this.externalBannerInfo = externalBannerInfo;
        AdSize adSize;
        // Sizes not listed here, such as fullscreen, fall back to the standard 320x50
        // AdSize.BANNER.
        switch (bannerView.getBannerSize()) {
            case BANNER_SIZE_320x50:
                adSize = AdSize.BANNER;
                break;
            case BANNER_SIZE_468x60:
                adSize = new AdSize(468, 60);
                break;
            case BANNER_SIZE_728x90:
                adSize = new AdSize(728, 90);
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }
        adView = new AdView(bannerView.getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId((String) externalBannerInfo.getNetworkSettings().get("adunitid"));

    }

    @Override
    public void loadBanner(final ExternalAdListener adListener) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Clearing first removes whatever the banner view showed before the AdView is
                // added.
                bannerView.clear();
                bannerView.addView(adView);
                adListener.onReceiveAd(AdmobBannerController.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdsLogger.Log("Admob banner failed: " + errorCode);
                adListener.onFailedToReceiveAd(AdmobBannerController.this);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // An opened ad counts as a click; closing the ad and leaving the app report
                // nothing.
                adListener.onClick(AdmobBannerController.this);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });

        // The Handler uses the calling thread's looper, so loadAd runs after loadBanner returns.
        // An exception from it is only logged, and no listener method is called.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adView.loadAd(new AdRequest.Builder().build());
                } catch (Exception e) {
                    AdsLogger.error("Fail loading standardAdMob ", e);
                }
            }
        });
    }

    @Override
    public void onPause() {
        adView.pause();
    }

    @Override
    public void onResume() {
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
    }
}
