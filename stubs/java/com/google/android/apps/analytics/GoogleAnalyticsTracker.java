/*
 * Stand-in for Google Analytics v1 (stubs/): called members only; with no analytics service here
 * it sends nothing, logs every hit (tag "GoogleAnalyticsTracker") and keeps it for
 * getDispatchedHits().
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    /** Every hit given, in order. Guarded by this. */
    private final List<String> mHits = new ArrayList<String>();
    /** Added by addTransaction and addItem, recorded and cleared by trackTransactions. */
    private final List<Transaction> mTransactions = new ArrayList<Transaction>();
    private final List<Item> mItems = new ArrayList<Item>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setProductVersion(String product, String version) {
        Log.d(TAG, "productVersion " + product + " " + version);
    }

    public void setDebug(boolean debug) {
        Log.d(TAG, "debug " + debug);
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        hit("session start " + accountId);
    }

    public void setReferrer(String referrer) {
        hit("referrer " + referrer);
    }

    public void trackPageView(String page) {
        hit("pageview " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void addTransaction(Transaction transaction) {
        mTransactions.add(transaction);
    }

    public synchronized void addItem(Item item) {
        mItems.add(item);
    }

    public synchronized void trackTransactions() {
        for (Transaction transaction : mTransactions) {
            hit("transaction " + transaction);
        }
        for (Item item : mItems) {
            hit("item " + item);
        }
        mTransactions.clear();
        mItems.clear();
    }

    /** Nothing is queued: each hit counts as dispatched as soon as it is given. */
    public void dispatch() {
        Log.d(TAG, "dispatch");
    }

    public void stopSession() {
        Log.d(TAG, "session stop");
    }

    /** The hits given so far, oldest first, as an unmodifiable copy. */
    public synchronized List<String> getDispatchedHits() {
        return Collections.unmodifiableList(new ArrayList<String>(mHits));
    }

    /** Forgets the hits and the pending transactions and items, e.g. between tests. */
    public synchronized void clearDispatchedHits() {
        mHits.clear();
        mTransactions.clear();
        mItems.clear();
    }

    private synchronized void hit(String hit) {
        Log.d(TAG, hit);
        mHits.add(hit);
    }
}
