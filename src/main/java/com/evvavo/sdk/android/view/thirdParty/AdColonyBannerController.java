/*
 * Wraps the AdColony SDK as a video ad source behind ExternalVideoAdListener. The first loadBanner
 * configures the SDK and registers this object for availability changes, and the first "available"
 * change is then posted back as onReceiveAd. Later loadBanner calls answer from the cached
 * adAvailable flag. showBanner builds a V4VC or plain video ad for the "zoneid" setting with this
 * object as its listener, so SDK start and finish events come back through onAdColonyAdStarted and
 * onAdColonyAdAttemptFinished. One object is kept in a static field so the factory can reuse it
 * and the SDK is configured by that object once.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

public class AdColonyBannerController extends ExternalVideoBannerController implements AdColonyAdListener, AdColonyAdAvailabilityListener {
    /**
     * Set by the first object constructed; ExternalBannerFactory reads it by reflection and
     * returns it instead of building a new controller.
     */
    public static AdColonyBannerController instance;
    boolean adAvailable = false;
    AdColonyVideoAd videoAd;
    AdColonyV4VCAd v4VCAd;
    ExternalVideoAdListener adListener;
    Activity activity;
    boolean configured = false;
    ExternalBannerInfo externalBannerInfo;
    boolean firstRun = true;
    Handler handler;
    /**
     * Only the first construction fills the fields and stores itself in instance. The Handler is
     * bound to the constructing thread's looper, so every posted listener call runs on that thread
     * after the current call returns.
     */
    public AdColonyBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        if (instance == null) {
            this.activity = activity;
            this.externalBannerInfo = externalBannerInfo;
            handler = new Handler();
            instance = this;
        }
    }
    public void setExternalBannerInfo(ExternalBannerInfo externalBannerInfo){
        this.externalBannerInfo = externalBannerInfo;
    }
    @Override
    public void showBanner() {
        String zoneId = (String) externalBannerInfo.getNetworkSettings().get("zoneid");
        // V4VC zones need AdColonyV4VCAd and any other zone uses AdColonyVideoAd. If the ad is not
        // ready, nothing is shown and no listener method is called.
        if (AdColony.isZoneV4VC(zoneId)){
            v4VCAd = new AdColonyV4VCAd(zoneId).withListener( this );
            if(v4VCAd.isReady()){
                v4VCAd.show();
            }
        }else{
            videoAd = new AdColonyVideoAd(zoneId).withListener( this );
            if( videoAd.isReady() )
                videoAd.show();
        }
    }

    @Override
    public void loadBanner(ExternalVideoAdListener adListener) {
        this.adListener = adListener;
        // Configuration happens once, and the result of this first load arrives later through
        // onAdColonyAdAvailabilityChange rather than from here.
        if (!configured) {
            String version = "1.0";
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }
            AdColony.configure(
                    activity,
                    "version:" + version + ",store:google",
                    (String) externalBannerInfo.getNetworkSettings().get("appid"),
                    (String) externalBannerInfo.getNetworkSettings().get("zoneid")
                         );

            AdColony.addAdAvailabilityListener(this);
            configured = true;
        } else {
            // Later loads report from the last availability seen. Posting makes the callback run
            // after loadBanner returns, as the first load's callback does.
            if (adAvailable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdColonyBannerController.this.adListener != null) {
                            AdColonyBannerController.this.adListener.onReceiveAd(AdColonyBannerController.this);
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdColonyBannerController.this.adListener != null) {
                            AdColonyBannerController.this.adListener.onFailedToReceiveAd(AdColonyBannerController.this);
                            AdsLogger.Log("AdColony banner: nothing to show");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        adAvailable = available;
        // Unavailability never triggers a callback; it only clears adAvailable, which the next
        // loadBanner turns into onFailedToReceiveAd.
        if(firstRun && available){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdColonyBannerController.this.adListener != null) {
                        AdColonyBannerController.this.adListener.onReceiveAd(AdColonyBannerController.this);
                    }
                    // Cleared inside the posted runnable, so once it has run, availability changes
                    // only update adAvailable.
                    firstRun = false;
                }
            });
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        // The checks are independent, so an attempt whose flags match several of them gets each
        // matching callback in this order. Canceled and skipped both become onClose.
        if (adColonyAd.shown() && adListener != null){
            adListener.onVideoFinished(this);
        }
        if ((adColonyAd.noFill() || adColonyAd.notShown()) && adListener != null){
            adListener.onFailedToReceiveAd(this);
        }
        if (adColonyAd.canceled() && adListener != null) {
            adListener.onClose(this);
        }
        if (adColonyAd.skipped() && adListener != null){
            adListener.onClose(this);
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
        if (adListener != null){
            adListener.onShow(this);
            adListener.onVideoStarted(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AdColony.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdColony.resume(activity);
    }
}
