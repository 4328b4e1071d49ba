package com.evvavo.sdk.android.datasource.dataobjects;

/**
 * The server's own ad: html to show at the given size, and the seconds after which a new one is
 * loaded (0: never).
 */
public class Banner {
    private final String adType;
    private final int refreshInterval;
    private final int width;
    private final int height;
    private final String html;

    public Banner(String adType, int refreshInterval, int width, int height, String html) {
        this.adType = adType;
        this.refreshInterval = refreshInterval;
        this.width = width;
        this.height = height;
        this.html = html;
    }

    public String getAdType() {
        return adType;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getHtml() {
        return html;
    }
}
