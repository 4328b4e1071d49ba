package com.evvavo.sdk.android.view.thirdParty;

/**
 * An outside network's banner inside a BaseBannerView. The host's lifecycle calls are passed on.
 */
public abstract class ExternalBannerController {

    public abstract void loadBanner(ExternalAdListener adListener);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();
}
