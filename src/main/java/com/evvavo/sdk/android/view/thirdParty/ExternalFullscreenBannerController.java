package com.evvavo.sdk.android.view.thirdParty;

/**
 * An outside network's fullscreen ad: loadBanner fetches it, showBanner shows it over the
 * activity.
 */
public abstract class ExternalFullscreenBannerController {

    public abstract void loadBanner(ExternalFullscreenAdListener adListener);

    public abstract void showBanner();

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
