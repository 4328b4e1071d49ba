/*
 * Adapts the Vungle SDK to the video controller interface. loadBanner initializes VunglePub with
 * the "app_id" setting, decides the load result from whether a cached ad is available at that
 * moment, and installs an event listener for playback. showBanner just plays an ad. Every listener
 * call is posted to a Handler, so it runs later on the thread that built this controller.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleBannerController extends ExternalVideoBannerController {
    ExternalBannerInfo externalBannerInfo;
    Activity activity;
    VunglePub vunglePub;
    String vungleId;
    boolean available;
    Handler handler;

    public VungleBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        this.activity = activity;
        this.externalBannerInfo = externalBannerInfo;
        vunglePub = VunglePub.getInstance();
        vungleId = (String) externalBannerInfo.getNetworkSettings().get("app_id");
        handler = new Handler();

    }

    @Override
    public void showBanner() {
        vunglePub.playAd();
    }

    @Override
    public void loadBanner(final ExternalVideoAdListener adListener) {

        vunglePub.init(activity, vungleId);
        // The result is fixed by this check. An ad cached later is only logged by
        // onCachedAdAvailable and is reported at the next loadBanner.
        available = vunglePub.isCachedAdAvailable();
        if (vunglePub.isCachedAdAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onReceiveAd(VungleBannerController.this);
                }
            });
            AdsLogger.Log("Vungle Available ");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onFailedToReceiveAd(VungleBannerController.this);
                }
            });
            AdsLogger.Log("Vungle banner: nothing to show");
        }

        // The event listener is set on each load and captures this call's adListener.
        vunglePub.setEventListener(new EventListener() {
            @Override
            public void onAdEnd() {
                // Ad end is reported as onClose whether or not the video was completed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.onClose(VungleBannerController.this);
                    }
                });
                AdsLogger.Log("Vungle AdEnd");
            }

            @Override
            public void onAdStart() {
                // One SDK start event is reported as both a show and a video start.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adListener.onShow(VungleBannerController.this);
                        adListener.onVideoStarted(VungleBannerController.this);
                    }
                });
                AdsLogger.Log("Vungle AdStart");
            }

            @Override
            public void onCachedAdAvailable() {
                AdsLogger.Log("Vungle Available ");
            }

            @Override
            public void onVideoView(final boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCompletedView) {
                            adListener.onVideoFinished(VungleBannerController.this);
                        }
                    }
                });
                AdsLogger.Log("Vungle VideoView");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        vunglePub.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        vunglePub.onResume();
    }

}
