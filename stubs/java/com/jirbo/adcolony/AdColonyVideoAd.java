/* Stand-in for the AdColony SDK (stubs/): called members only; a video ad of one zone. */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        setListener(listener);
        return this;
    }
}
