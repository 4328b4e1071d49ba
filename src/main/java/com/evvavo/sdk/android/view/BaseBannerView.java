package com.evvavo.sdk.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvavo.sdk.android.AdsLogger;

/**
 * The container an ad is shown in, html or an outside network's view.
 */
public class BaseBannerView extends FrameLayout {
    protected BannerSize bannerSize = BannerSize.BANNER_SIZE_320x50;

    public BaseBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerSize getBannerSize() {
        return bannerSize;
    }

    /**
     * Removes the ad shown.
     */
    public void clear() {
        removeAllViews();
    }

    /**
     * A WebView showing an html ad. A link followed in it opens in the browser and runs onClick.
     */
    static WebView createHtmlView(final Context context, String html, final Runnable onClick) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    AdsLogger.error("No activity for " + url, e);
                }
                onClick.run();
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return webView;
    }
}
