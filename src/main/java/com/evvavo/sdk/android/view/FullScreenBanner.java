/*
 * Loads a fullscreen ad for a place and shows it when asked. loadBanner asks the server through
 * AsyncCall. onResponse then either wraps the returned html in a layout with a close button, or
 * walks the response's list of outside networks, building a controller for each until one loads.
 * Both paths end in onAdReady. showBanner then shows through the controller or adds the layout
 * over the activity's content, and reports an impression. The host activity must pass on onResume,
 * onPause and onDestroy.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evvavo.sdk.android.IFullScreenBannerViewListener;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;
import com.evvavo.sdk.android.view.thirdParty.ExternalFullscreenAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalFullscreenBannerController;

/**
 * Fullscreen ad of a place, shown over the activity. Load it with loadBanner; once
 * onBannerLoaded has come (isReady), showBanner shows it. A shown ad is used up: load again for
 * the next show.
 */
public class FullScreenBanner implements ICallbackResponse, ExternalFullscreenAdListener {
    private final Activity activity;
    /**
     * Shared by every server call here; it carries the place id, the fullscreen size and type, and
     * the token from the last response.
     */
    private final BannerConfiguration bannerConfiguration = new BannerConfiguration();
    private IFullScreenBannerViewListener listener;
    private BannerResponse lastBannerResponse;
    /** Index into externalBannerInfo of the network now being tried. */
    private int currentAdIndex;
    /**
     * Set when a network's controller is created and cleared by the next response or by that
     * network's failure; while null, showBanner takes the html path.
     */
    private ExternalFullscreenBannerController externalController;
    /** The html ad with its close control, made at load and added to the activity on show. */
    private FrameLayout adLayout;
    /**
     * Set only by onAdReady and cleared by loadBanner and showBanner, so each load allows at most
     * one show.
     */
    private boolean ready;

    public FullScreenBanner(Activity activity) {
        this.activity = activity;
        bannerConfiguration.setBannerSize(BannerSize.BANNER_SIZE_FULLSCREEN);
        bannerConfiguration.setBannerType(BannerType.FULLSCREEN);
    }

    public void setPlaceId(String id) {
        bannerConfiguration.setBannerId(id);
    }

    public void setFullScreenBannerViewListener(IFullScreenBannerViewListener listener) {
        this.listener = listener;
    }

    public void loadBanner() {
        // Cleared first so isReady is false while the request is in flight, even if an earlier ad
        // was ready.
        ready = false;
        bannerConfiguration.update(activity);
        AsyncCall.instance.getBanner(bannerConfiguration, activity, this);
    }

    public boolean isReady() {
        return ready;
    }

    public void showBanner() {
        if (!ready) {
            return;
        }
        // Cleared before showing, so a second call without a new load returns at the check above.
        ready = false;
        if (externalController != null) {
            externalController.showBanner();
            AsyncCall.instance.impression(currentNetwork(), bannerConfiguration, activity, BannerView.IGNORE);
        } else {
            activity.addContentView(adLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            AsyncCall.instance.impression(bannerConfiguration, activity, BannerView.IGNORE);
        }
    }

    public void onResume() {
        if (externalController != null) {
            externalController.onResume();
        }
    }

    public void onPause() {
        if (externalController != null) {
            externalController.onPause();
        }
    }

    public void onDestroy() {
        if (externalController != null) {
            externalController.onDestroy();
        }
        removeAdLayout(adLayout);
    }

    @Override
    public void onResponse(BaseResponse response) {
        // Destroys the previous load's controller so at most one outside network stays live; this
        // also drops a loaded but unshown outside ad.
        if (externalController != null) {
            externalController.onDestroy();
            externalController = null;
        }
        // Anything else falls through to onBannerLoadError: a status other than OK, a response
        // that is not a BannerResponse, or a BannerResponse with neither a banner nor external
        // info.
        if (response.responseStatus.equals("OK") && response instanceof BannerResponse) {
            lastBannerResponse = (BannerResponse) response;
            // The token goes onto the shared configuration, so every later impression, click and
            // report call of this load sends it.
            bannerConfiguration.setToken(lastBannerResponse.token);
            if (lastBannerResponse.banner != null) {
                adLayout = createAdLayout(lastBannerResponse.banner.getHtml());
                onAdReady();
                return;
            }
            if (lastBannerResponse.externalBannerInfo != null) {
                currentAdIndex = 0;
                loadExternalBanner();
                return;
            }
        }
        if (listener != null) {
            listener.onBannerLoadError(response);
        }
    }

    private FrameLayout createAdLayout(String html) {
        final FrameLayout layout = new FrameLayout(activity);
        // A followed link reports a click to the server and then tells the listener.
        layout.addView(BaseBannerView.createHtmlView(activity, html, new Runnable() {
            @Override
            public void run() {
                AsyncCall.instance.click(bannerConfiguration, activity, BannerView.IGNORE);
                if (listener != null) {
                    listener.onBannerClick();
                }
            }
        }));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAdLayout(layout);
                if (listener != null) {
                    listener.onBannerClose();
                }
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        return layout;
    }

    private static void removeAdLayout(FrameLayout layout) {
        if (layout != null && layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    private void onAdReady() {
        ready = true;
        if (listener != null) {
            listener.onBannerLoaded();
        }
    }

    private void loadExternalBanner() {
        // Tries entries in order from currentAdIndex. Example with three entries: the factory
        // gives null for entry 0, so the index moves to 1. Entry 1 starts loading and the method
        // returns. If entry 1 fails, onFailedToReceiveAd moves to 2 and calls back in here.
        while (currentAdIndex < lastBannerResponse.externalBannerInfo.length) {
            externalController = ExternalBannerFactory.createFullScreenBannerController(activity,
                    lastBannerResponse.externalBannerInfo[currentAdIndex]);
            if (externalController != null) {
                externalController.loadBanner(this);
                return;
            }
            currentAdIndex++;
        }
        // Reached when the factory gave no controller for any remaining entry, or all of them
        // failed; an empty array ends here at once.
        if (listener != null) {
            listener.onBannerLoadError(lastBannerResponse);
        }
    }

    private String currentNetwork() {
        // Callers run only on the outside-network path, where currentAdIndex indexes the entry
        // whose controller is live.
        return lastBannerResponse.externalBannerInfo[currentAdIndex].getNetwork();
    }

    @Override
    public void onReceiveAd(ExternalFullscreenBannerController bannerController) {
        AsyncCall.instance.externalReport(currentNetwork(), ExternalBannerStatus.OK, bannerConfiguration, activity, BannerView.IGNORE);
        onAdReady();
    }

    @Override
    public void onFailedToReceiveAd(ExternalFullscreenBannerController bannerController) {
        AsyncCall.instance.externalReport(currentNetwork(), ExternalBannerStatus.ERROR, bannerConfiguration, activity, BannerView.IGNORE);
        // Drops the failed controller and goes on with the next entry; the report above had to
        // come first, as currentNetwork reads the index this step advances.
        externalController = null;
        currentAdIndex++;
        loadExternalBanner();
    }

    @Override
    public void onClick(ExternalFullscreenBannerController bannerController) {
        AsyncCall.instance.click(currentNetwork(), bannerConfiguration, activity, BannerView.IGNORE);
        if (listener != null) {
            listener.onBannerClick();
        }
    }

    @Override
    public void onClose(ExternalFullscreenBannerController bannerController) {
        if (listener != null) {
            listener.onBannerClose();
        }
    }
}
