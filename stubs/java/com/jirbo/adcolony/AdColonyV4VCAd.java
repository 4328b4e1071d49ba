/* Stand-in for the AdColony SDK (stubs/): called members only; a rewarded (V4VC) ad of one zone. */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        setListener(listener);
        return this;
    }
}
