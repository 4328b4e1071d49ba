package com.evvavo.sdk.android.view.thirdParty;

/**
 * An outside network's video ad: loadBanner fetches it, showBanner plays it.
 */
public abstract class ExternalVideoBannerController {

    public abstract void showBanner();

    public abstract void loadBanner(ExternalVideoAdListener adListener);

    public void onPause() {
    }

    public void onResume() {
    }
}
