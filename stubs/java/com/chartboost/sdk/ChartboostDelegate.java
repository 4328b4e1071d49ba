/* Stand-in for the Chartboost SDK (stubs/): called members only; the callbacks the app overrides, each doing nothing by default. */
package com.chartboost.sdk;

public abstract class ChartboostDelegate {

    public void didClickInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didDisplayInterstitial(String location) {
    }
}
