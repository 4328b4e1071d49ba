package com.evvavo.sdk.android.view;

import android.content.Context;

/**
 * What a request tells the ad server: the place, size and kind of ad, the token of the last
 * getBanner reply, and the app asking.
 */
public class BannerConfiguration {
    private String bannerId;
    private BannerSize bannerSize = BannerSize.BANNER_SIZE_320x50;
    private BannerType bannerType = BannerType.BANNER;
    private String token;
    private String packageName;

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public BannerSize getBannerSize() {
        return bannerSize;
    }

    public void setBannerType(BannerType bannerType) {
        this.bannerType = bannerType;
    }

    public BannerType getBannerType() {
        return bannerType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Takes the app's package name from the context, before each request.
     */
    public void update(Context context) {
        packageName = context.getPackageName();
    }
}
