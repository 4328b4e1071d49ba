/*
 * Runs the SDK's ad-server requests off the main thread and delivers each result back on the main
 * thread. Every public method queues a task on one shared pool. The task calls the matching
 * DataStorage method and turns a DataStorageException into an ErrorResponse with status ERROR and
 * the exception's message. It then passes the response to postResponse, which invokes the callback
 * through a main-looper Handler. The constructor is private, so callers use the static instance
 * field.
 */
package com.evvavo.sdk.android.datasource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.responce.ErrorResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.BannerConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncCall {

    /**
     * Single shared instance; every request made through it uses the same pool and the same
     * Handler.
     */
    public static AsyncCall instance = new AsyncCall();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * The work queue is unbounded, so tasks beyond the two core threads wait in the queue instead
     * of starting extra threads, and at most two requests run at once. The one-second keep-alive
     * applies only to threads above the core size.
     */
    private final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(2,5,1, TimeUnit.SECONDS, workQueue);
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever pool thread produced
     * the response.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AsyncCall(){
    }

    /**
     * Posts the callback instead of calling it directly, so onResponse runs on the main thread
     * after the worker task has finished.
     */
    private void postResponse(final ICallbackResponse callbackResponse, final BaseResponse response) {
        // Return result to callback
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbackResponse.onResponse(response);
            }
        });
    }

    /**
     * Loads a banner on a pool thread. The callback receives either the BannerResponse from
     * DataStorage or an ErrorResponse carrying the exception message. Only DataStorageException is
     * caught, so any other exception ends the task without a callback.
     */
    public void getBanner(final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse){

        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.getBanner(configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.Log(Log.getStackTraceString(e), e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Overload for an impression without an ad id; it passes null through to DataStorage.
     */
    public void impression(final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse) {
        impression(null, configuration, context, callbackResponse);
    }

    /**
     * Registers an impression on a pool thread. The callback receives the ImpressionResponse or an
     * ErrorResponse with status ERROR.
     */
    public void impression(final String adId, final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse) {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.impression(adId, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register impression!" , e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Overload for a click without an ad id; it passes null through to DataStorage.
     */
    public void click(final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse) {
        click(null, configuration, context, callbackResponse);
    }

    /**
     * Registers a click on a pool thread. Failures arrive at the callback as an ErrorResponse with
     * status ERROR and the exception message.
     */
    public void click(final String adId, final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse){
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.click(adId, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register click!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Reports the given ExternalBannerStatus for an external ad on a pool thread. Errors come back
     * as ERROR responses in the same way as the other calls.
     */
    public void externalReport(final String adId, final ExternalBannerStatus status, final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse){
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.externalReport(adId, status, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register external get!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }

    /**
     * Reports a completed video for adId on a pool thread, with the same error-to-ErrorResponse
     * conversion as the other calls.
     */
    public void videoReport(final String adId, final BannerConfiguration configuration, final Context context, final ICallbackResponse callbackResponse){
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = DataStorage.videoReport(adId, configuration, context);
                } catch (DataStorageException e) {
                    AdsLogger.error("Failed to register video completed!", e);
                    response = new ErrorResponse();
                    response.responseStatus = "ERROR";
                    response.message = e.getMessage();
                }
                postResponse(callbackResponse, response);
            }
        });
    }
}
