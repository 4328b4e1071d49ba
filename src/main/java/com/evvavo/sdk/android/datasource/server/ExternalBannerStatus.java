package com.evvavo.sdk.android.datasource.server;

/**
 * Whether an outside network filled its request.
 */
public enum ExternalBannerStatus {
    OK, ERROR
}
