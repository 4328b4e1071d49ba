package com.evvavo.sdk.android.view;

import android.app.Activity;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.IVideoBannerListener;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;
import com.evvavo.sdk.android.view.thirdParty.ExternalVideoAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalVideoBannerController;
import com.unity3d.ads.android.UnityAds;

/**
 * Fullscreen banner can be easily integrated into your project and allows to
 * show fullscreen video ads to your users. In contrast to usual banner, it
 * should be first loaded with "loadBanner()" method. After it becomes available
 * (IVideoBannerListener.onBannerLoaded) it can be shown with "showBanner()"
 * method.
 */
public class VideoBanner implements ICallbackResponse, ExternalVideoAdListener {
    /**
     * Activity used for every server call and passed to each network controller. It is also handed
     * to Unity Ads on resume.
     */
    Activity mActivity;
    BaseResponse response;
    /**
     * Index into externalBannerInfo of the network now being tried. It is reset to 0 for each
     * accepted response and advanced on each failure.
     */
    int currentAdIndex;
    private IVideoBannerListener videoAdListener;
    protected BannerResponse lastBannerResponse;
    protected BannerConfiguration bannerConfiguration;
    private ExternalVideoBannerController externalVideoBannerController;
    /**
     * Number of loadBanner calls whose server response has not yet arrived. Only the response that
     * brings it back to 0 is processed.
     */
    int numberOfRequests;
    /**
     * Set when a network reports an ad received. It is cleared by a new load and after each show,
     * so one load allows at most one show.
     */
    protected boolean  ready;

    /**
     * Creates fullscreen banner object.
     * 
     * @param activity {@link Activity} should be exactly the same activity, that
     *            is visible to user.
     */
    public VideoBanner(Activity activity) {
        mActivity = activity;
        bannerConfiguration = new BannerConfiguration();
        bannerConfiguration.setBannerSize(BannerSize.BANNER_SIZE_FULLSCREEN);
        bannerConfiguration.setBannerType(BannerType.VIDEO);
    }

    /**
     * Assign place ID to banner.
     * 
     * @param id Place ID of the application place.
     */
    public void setPlaceId(String id) {
        bannerConfiguration.setBannerId(id);
    }

    /**
     * Adds IVideoBannerListener to be notified on banner loading or loading
     * error.
     */
    public void setVideoBannerListener(IVideoBannerListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    /**
     * You must call this method in onPause method of the parent fragment or
     * activity.
     */
    public void onPause() {
        if (externalVideoBannerController != null) {
            externalVideoBannerController.onPause();
        }
    }

    /**
     * You must call this method in onResume method of the parent fragment or
     * activity.
     */
    public void onResume() {
        if (externalVideoBannerController != null) {
            externalVideoBannerController.onResume();
        }
        // Runs on every resume, whatever network controller is active, so Unity Ads always holds
        // the current activity.
        UnityAds.changeActivity(mActivity);
    }

    /**
     * Loads fullscreen ad. Ad will not be shown until
     * IVideoBannerListener.onBannerLoaded() called. You should always handle
     * IVideoBannerListener.onBannerLoadError() to avoid showing blank space
     * when no ads received.
     */
    public void loadBanner() {
        // Counted before the request goes out so onResponse can tell whether a newer request is
        // still pending.
        numberOfRequests++;
        bannerConfiguration.update(mActivity);
        AsyncCall.instance.getBanner(bannerConfiguration, mActivity, this);
        // Any ad received earlier stops being showable. isReady stays false until a network calls
        // onReceiveAd for this load.
        ready = false;
    }

    /**
     * Shows loaded fullscreen ad immediately. You should be very careful using
     * this method - without fullscreen banner loaded nothing will be shown.
     * Better option using "isReady" method:
     * 
     * <pre>
     * {@code if(fullscreenBanner.isReady()) {
     *      fullscreenBanner.showBanner();
     * }}
     * </pre>
     */
    public void showBanner() {
        if (ready) {
            if(externalVideoBannerController != null){
                externalVideoBannerController.showBanner();
            }else{
                AdsLogger.Log("Cannot show ad. No suitable controller");
            }
            // The ad counts as used once showBanner runs, even without a controller. Another load
            // is needed before the next show.
            bannerConfiguration.update(mActivity);
            ready = false;
        }
    }

    /**
     * Returns true if fullscreen ad is ready to be shown.
     * 
     * @return ready state
     */
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onResponse(BaseResponse response) {
        // Responses to superseded requests are dropped. Example: three quick loads make the count
        // 3. The first two responses bring it to 2 and 1 and are ignored; the third brings it to 0
        // and is handled.
        numberOfRequests--;
        if(numberOfRequests > 0){
            AdsLogger.Log("Fullscreen request cancelled: another request in queue");
            return;
        }
        this.response = response;
        // Each accepted response starts its network waterfall from the first entry.
        currentAdIndex = 0;
        if (response.responseStatus.equals("OK") && response instanceof BannerResponse) {
            lastBannerResponse = (BannerResponse) response;
            // Later reports reuse bannerConfiguration, so they go out with this token.
            bannerConfiguration.setToken(lastBannerResponse.token);
            // An OK response without externalBannerInfo, or with an empty list, creates no
            // controller and calls no listener method.
            if(((BannerResponse) response).externalBannerInfo != null
                    && ((BannerResponse) response).externalBannerInfo.length > 0){
                externalVideoBannerController = ExternalBannerFactory.createVideoBannerController(mActivity,
                        ((BannerResponse) response).externalBannerInfo[currentAdIndex]);
                if (externalVideoBannerController == null) {
                    AdsLogger.Log("BannerFactory returned null.");
                } else {
                    externalVideoBannerController.loadBanner(this);
                }
            }
        }else{
            // A non-OK status, or an OK response that is not a BannerResponse, reaches the
            // listener as a load error.
            if (videoAdListener != null) {
                videoAdListener.onBannerLoadError(response);
            }
        }
    }

    @Override
    public void onReceiveAd( ExternalVideoBannerController bannerController) {
        ready = true;
        // The configuration is refreshed from the activity before every server call.
        bannerConfiguration.update(mActivity);
        // Reports a fill for the network at currentAdIndex. The server reply is ignored.
        AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), ExternalBannerStatus.OK, bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
        if (videoAdListener != null) {
            videoAdListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToReceiveAd( ExternalVideoBannerController bannerController) {
        bannerConfiguration.update(mActivity);
        AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), ExternalBannerStatus.ERROR, bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
        // The listener gets an error for every failing network, including ones followed by another
        // attempt.
        if (videoAdListener != null) {
            videoAdListener.onBannerLoadError(response);

        }
        // Moves on to the next network in the same response. After the last one nothing more is
        // tried.
        currentAdIndex++;
        if (currentAdIndex < ((BannerResponse) response).externalBannerInfo.length) {


                externalVideoBannerController = ExternalBannerFactory.createVideoBannerController(mActivity,
                        ((BannerResponse) response).externalBannerInfo[currentAdIndex]);
                // A null controller ends the waterfall as well, since no failure callback will
                // follow.
                if (externalVideoBannerController == null) {
                    AdsLogger.Log("BannerFactory returned null.");
                } else {
                    externalVideoBannerController.loadBanner(this);
                }

        }
    }

    @Override
    public void onVideoStarted( ExternalVideoBannerController bannerController) {
        if (videoAdListener != null) {
            videoAdListener.onVideoStarted();
        }
        bannerConfiguration.update(mActivity);
        // The start of a video is reported to the server as a click.
        AsyncCall.instance.click(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
    }

    @Override
    public void onClose( ExternalVideoBannerController bannerController) {
        if (videoAdListener != null) {
            videoAdListener.onBannerClose();
        }
    }

    @Override
    public void onShow( ExternalVideoBannerController bannerController) {
        if (videoAdListener != null) {
            videoAdListener.onBannerOpen();
        }
        bannerConfiguration.update(mActivity);
        // Each show is reported as an impression for the current network.
        AsyncCall.instance.impression(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
    }

    @Override
    public void onVideoFinished( ExternalVideoBannerController bannerController) {
        if (videoAdListener != null) {
            videoAdListener.onVideoCompleted();
        }
        bannerConfiguration.update(mActivity);
        // A completed video is reported separately from the impression and the click.
        AsyncCall.instance.videoReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
    }

}
