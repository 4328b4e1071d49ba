/* Stand-in for the AdColony SDK (stubs/): called members only; the callbacks of one ad's attempt to play. */
package com.jirbo.adcolony;

public interface AdColonyAdListener {

    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
