/* Stand-in for the AdMob SDK (stubs/): called members only; a request carries nothing, as no ad network is here. */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code of a request that the network answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
