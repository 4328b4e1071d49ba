/*
 * Names the networks that the video controller factory maps to controller classes.
 */
package com.evvavo.sdk.android.view.thirdParty;

public class ExternalAdaptersConfig {
    public static String[] getSupportedAdapters() {
        return new String[]{"applifier", "vungle", "adcolony"};
    }
}
