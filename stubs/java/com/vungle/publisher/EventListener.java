/* Stand-in for the Vungle SDK (stubs/): called members only; the callbacks the app implements. */
package com.vungle.publisher;

public interface EventListener {

    void onAdStart();

    void onAdEnd();

    void onCachedAdAvailable();

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
