/*
 * Runs one ad slot. loadNewBanner sends the configuration to the server through AsyncCall.
 * onResponse either shows the server's html ad or works through the reply's list of outside
 * networks, one controller at a time, and reports each network's success or failure to the server.
 * The last OK reply, the current index and the live controller are kept in unsynchronized fields
 * that the later callbacks read. An html ad with a positive refresh interval schedules
 * loadNewBanner again on the main looper, and detaching from the window cancels that.
 */
package com.evvavo.sdk.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.evvavo.sdk.android.IBannerViewListener;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.dataobjects.Banner;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.thirdParty.ExternalAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerController;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;

/**
 * Banner of a place: shows the server's html ad, or tries the outside networks the server lists,
 * in order, until one fills. Set the place id, then call loadNewBanner.
 */
public class BannerView extends BaseBannerView implements ICallbackResponse, ExternalAdListener {
    /** Server replies that need no handling. */
    static final ICallbackResponse IGNORE = new ICallbackResponse() {
        // A single stateless callback, used for impression, click and report calls whose replies
        // change nothing.
        @Override
        public void onResponse(BaseResponse response) {
        }
    };

    private final BannerConfiguration bannerConfiguration = new BannerConfiguration();
    /**
     * Bound to the main looper, so the scheduled reload runs on the UI thread whatever thread
     * built the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBannerViewListener bannerViewListener;
    /**
     * Kept for the later callbacks, which look up the network at currentAdIndex and report the
     * final error.
     */
    private BannerResponse lastBannerResponse;
    /** Index into externalBannerInfo of the network now being tried. */
    private int currentAdIndex;
    private ExternalBannerController externalBannerController;

    /**
     * One instance, so removeCallbacks can cancel exactly the pending refresh.
     */
    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            loadNewBanner();
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bannerConfiguration.setBannerType(BannerType.BANNER);
    }

    public void setPlaceId(String id) {
        bannerConfiguration.setBannerId(id);
    }

    public void setBannerSize(BannerSize bannerSize) {
        // Sets the view's own size and the size sent with the next request.
        this.bannerSize = bannerSize;
        bannerConfiguration.setBannerSize(bannerSize);
    }

    public void setBannerViewListener(IBannerViewListener bannerViewListener) {
        this.bannerViewListener = bannerViewListener;
    }

    /**
     * Asks the server for an ad; the listener hears onBannerLoaded or onBannerLoadError.
     */
    public void loadNewBanner() {
        // Cancels any pending refresh, so a manual load does not lead to a second one.
        handler.removeCallbacks(reload);
        // Refreshes the package name sent with the request.
        bannerConfiguration.update(getContext());
        AsyncCall.instance.getBanner(bannerConfiguration, getContext(), this);
    }

    @Override
    public void onResponse(BaseResponse response) {
        // The previous outside controller is torn down before any reply is handled, error replies
        // included.
        if (externalBannerController != null) {
            externalBannerController.onDestroy();
            externalBannerController = null;
        }
        // responseStatus must not be null; an OK reply of another subclass counts as no ad.
        if (response.responseStatus.equals("OK") && response instanceof BannerResponse) {
            lastBannerResponse = (BannerResponse) response;
            // Later impression, click and report requests carry this token; error replies keep the
            // previous one.
            bannerConfiguration.setToken(lastBannerResponse.token);
            // When the reply has both an html ad and networks, the html ad wins.
            if (lastBannerResponse.banner != null) {
                showHtmlBanner(lastBannerResponse.banner);
                return;
            }
            if (lastBannerResponse.externalBannerInfo != null) {
                // Every new reply starts again at the first listed network.
                currentAdIndex = 0;
                loadExternalBanner();
                return;
            }
        }
        // An error, OK_EMPTY, or an OK reply with no ad
        if (bannerViewListener != null) {
            bannerViewListener.onBannerLoadError(response);
        }
    }

    private void showHtmlBanner(Banner banner) {
        clear();
        // A click on the html ad reports the click to the server with this reply's token, then
        // tells the listener.
        addView(createHtmlView(getContext(), banner.getHtml(), new Runnable() {
            @Override
            public void run() {
                AsyncCall.instance.click(bannerConfiguration, getContext(), IGNORE);
                if (bannerViewListener != null) {
                    bannerViewListener.onBannerClick();
                }
            }
        }));
        // The impression is reported right after the view is added.
        AsyncCall.instance.impression(bannerConfiguration, getContext(), IGNORE);
        if (bannerViewListener != null) {
            bannerViewListener.onBannerLoaded();
        }
        if (banner.getRefreshInterval() > 0) {
            // refreshInterval 30 posts reload after 30000 ms; multiplying by 1000L keeps large
            // intervals from overflowing an int.
            handler.postDelayed(reload, banner.getRefreshInterval() * 1000L);
        }
    }

    /**
     * Starts the first network from currentAdIndex on that has a controller; when none is left
     * the banner failed to load.
     */
    private void loadExternalBanner() {
        // The factory may return null for a network; that entry is skipped without a report. For
        // [unknown, admob], index 1 is started.
        while (currentAdIndex < lastBannerResponse.externalBannerInfo.length) {
            externalBannerController = ExternalBannerFactory.createBannerController(this,
                    lastBannerResponse.externalBannerInfo[currentAdIndex]);
            if (externalBannerController != null) {
                // Only one controller runs at a time; its success or failure callback continues
                // the walk.
                externalBannerController.loadBanner(this);
                return;
            }
            currentAdIndex++;
        }
        if (bannerViewListener != null) {
            // Once every network is used up, the listener gets the whole OK reply.
            bannerViewListener.onBannerLoadError(lastBannerResponse);
        }
    }

    private String currentNetwork() {
        // Valid only while currentAdIndex is inside the list, that is, while a controller is
        // running.
        return lastBannerResponse.externalBannerInfo[currentAdIndex].getNetwork();
    }

    @Override
    public void onReceiveAd(ExternalBannerController bannerController) {
        // Reports success under the network's name; outside ads schedule no refresh.
        AsyncCall.instance.externalReport(currentNetwork(), ExternalBannerStatus.OK, bannerConfiguration, getContext(), IGNORE);
        if (bannerViewListener != null) {
            bannerViewListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToReceiveAd(ExternalBannerController bannerController) {
        AsyncCall.instance.externalReport(currentNetwork(), ExternalBannerStatus.ERROR, bannerConfiguration, getContext(), IGNORE);
        // The failed controller is destroyed before the next is tried, so two never live at once.
        bannerController.onDestroy();
        externalBannerController = null;
        // Three networks that all fail give three ERROR reports and then onBannerLoadError.
        currentAdIndex++;
        loadExternalBanner();
    }

    @Override
    public void onClick(ExternalBannerController bannerController) {
        // An outside ad's click is reported under the network's name.
        AsyncCall.instance.click(currentNetwork(), bannerConfiguration, getContext(), IGNORE);
        if (bannerViewListener != null) {
            bannerViewListener.onBannerClick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending refresh, so it does not load into a detached view.
        handler.removeCallbacks(reload);
    }
}
