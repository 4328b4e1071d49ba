/*
 * Performs each SDK request synchronously: it sends the request through NetworkUtils, wraps the
 * reply in JsonEnvelope and fills a typed response from the JSON. Every request method follows the
 * same order: create the response, call checkInternet, send the request, then read responseStatus.
 * It then branches on OK, ERROR or OK_EMPTY, logging the ERROR and OK_EMPTY cases. A
 * ServerException or JSONException is rethrown as DataStorageException, and JSON errors have the
 * raw reply appended. AsyncCall calls these methods from its pool threads, because they block on
 * the network.
 */
package com.evvavo.sdk.android.datasource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.jsonworkers.BannerJsonWorker;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.responce.ClickResponse;
import com.evvavo.sdk.android.datasource.responce.ExternalReportResponse;
import com.evvavo.sdk.android.datasource.responce.ImpressionResponse;
import com.evvavo.sdk.android.datasource.responce.VideoReportResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.datasource.server.NetworkUtils;
import com.evvavo.sdk.android.datasource.server.ServerException;
import com.evvavo.sdk.android.view.BannerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStorage {
    /**
     * Prefixes placed at the start of log lines so each request type can be told apart.
     */
    private static final String TAG_GET_BANNER = "GET_BANNER";
    private static final String TAG_IMPRESSION = "IMPRESSION";
    private static final String TAG_CLICK = "CLICK";
    private static final String TAG_EXTERNAL_REPORT = "EXTERNAL_REPORT";
    private static final String TAG_VIDEO_REPORT = "VIDEO_REPORT";

    /**
     * Returns a BannerResponse whose fields depend on responseStatus. For OK it fills token, then
     * either banner from "ad" or externalBannerInfo from "externalAdRequests". "ad" is checked
     * first, so it wins when both keys are present, and neither is filled when both are absent.
     * For ERROR it fills message and errorCode. OK_EMPTY and any other status carry only the
     * status.
     */
    public static BannerResponse getBanner(BannerConfiguration configuration, Context context) throws DataStorageException {

        // Declared outside the try so the JSONException handler can append the raw reply. It stays
        // empty if the failure came before the reply arrived.
        String respond = "";

        try {
            // Initial banner response
            BannerResponse bannerResponse = new BannerResponse();

            // Check for internet connection
            checkInternet(context);

            // Send get banner request
            respond = NetworkUtils.getInstance().getBanner(configuration, context);

            // Create json envelope
            JsonEnvelope jsonEnvelope = new JsonEnvelope(respond);
            JSONObject jsonObject = jsonEnvelope.getJsonObject();
            // getString throws JSONException when responseStatus is missing, so the caller gets a
            // DataStorageException with the reply attached.
            bannerResponse.responseStatus = jsonObject.getString("responseStatus");

            if(bannerResponse.responseStatus.equals("OK")){
                // Our token
                bannerResponse.token = jsonObject.optString("token", "");

                // Create our banner
                if(jsonObject.has("ad")){
                    // Extract JSON object
                    JSONObject adJsonObject = jsonObject.getJSONObject("ad");

                    // Load banner info
                    bannerResponse.banner = BannerJsonWorker.loadBanner(adJsonObject);

                    // Logs the parsed banner, including its full HTML markup.
                    AdsLogger.Log(String.format("%s responseStatus: %s adType:%s, refreshInterval:%d, width:%d, height:%d, html:%s",
                            TAG_GET_BANNER,
                            bannerResponse.responseStatus,
                            bannerResponse.banner.getAdType(),
                            bannerResponse.banner.getRefreshInterval(),
                            bannerResponse.banner.getWidth(),
                            bannerResponse.banner.getHeight(),
                            bannerResponse.banner.getHtml()));
                } else if (jsonObject.has("externalAdRequests")){
                    // Get json array
                    JSONArray jsonArray = jsonObject.optJSONArray("externalAdRequests");

                    // Initial arraylist
                    List<ExternalBannerInfo> bannerInfoList = new ArrayList<ExternalBannerInfo>(jsonArray.length());

                    // Fill ExternalBannerInfo array
                    for(int i = 0; i < jsonArray.length(); i++){
                        // Get json object
                        JSONObject externalObject = jsonArray.optJSONObject(i);

                        // Load external banner
                        bannerInfoList.add(BannerJsonWorker.loadExternalBanner(externalObject));
                    }

                    // Convert list to array
                    bannerResponse.externalBannerInfo = bannerInfoList.toArray(new ExternalBannerInfo[bannerInfoList.size()]);

                    // Logs one line per external ad source, in the order the server listed them in
                    // externalAdRequests.
                    for(ExternalBannerInfo bannerInfo: bannerResponse.externalBannerInfo) {
                        AdsLogger.Log(String.format("%s responseStatus: %s adType:%s, network:%s, networkSettings:%s",
                                TAG_GET_BANNER,
                                bannerResponse.responseStatus,
                                bannerInfo.getAdType(),
                                bannerInfo.getNetwork(),
                                bannerInfo.getNetworkSettings().toString()));
                    }
                }
            } else if(bannerResponse.responseStatus.equals("ERROR")){
                // Missing fields fall back to an empty message and errorCode -1, so an ERROR reply
                // with no details still produces a complete log line.
                bannerResponse.message = jsonObject.optString("message", "");
                bannerResponse.errorCode = jsonObject.optInt("errorCode", -1);
                logError(bannerResponse, TAG_GET_BANNER);
            } else if(bannerResponse.responseStatus.equals("OK_EMPTY")){
                logEmpty(bannerResponse, TAG_GET_BANNER);
            }

            //return
            return bannerResponse;
        } catch (ServerException e) {
            // Keeps the server exception's message and sets the original exception as the cause.
            throw new DataStorageException(e.getMessage(), e);
        } catch (JSONException e) {
            // The raw reply follows "json: " with no separator before it, so the message reads as
            // the parse error immediately followed by "json: " and the payload.
            throw new DataStorageException(e.getMessage() + "json: " + respond, e);
        }
    }

    /**
     * Sends an impression for adId, which is null when the AsyncCall overload without an id is
     * used. Returns only the status, plus message and errorCode on ERROR. The two status checks
     * are separate ifs, but a status can match at most one of them.
     */
    public static ImpressionResponse impression(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {

        String respond = "";

        try {
            // Initial impression response
            ImpressionResponse impressionResponse = new ImpressionResponse();

            // Check for internet connection
            checkInternet(context);

            // Send impression request
            respond = NetworkUtils.getInstance().impression(adId, configuration, context);

            // Create json envelope
            JsonEnvelope jsonEnvelope = new JsonEnvelope(respond);
            JSONObject jsonObject = jsonEnvelope.getJsonObject();
            impressionResponse.responseStatus = jsonObject.getString("responseStatus");

            if(impressionResponse.responseStatus.equals("OK_EMPTY")){
                logEmpty(impressionResponse, TAG_IMPRESSION);
            }

            if(impressionResponse.responseStatus.equals("ERROR")){
                // Write error
                impressionResponse.message = jsonObject.optString("message", "");
                impressionResponse.errorCode = jsonObject.optInt("errorCode", -1);
                logError(impressionResponse, TAG_IMPRESSION);
            }

            // Return
            return impressionResponse;
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + respond, e);
        }
    }

    /**
     * Sends a click for adId, which may be null, and returns the status plus message and errorCode
     * when the server reports ERROR.
     */
    public static ClickResponse click(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {
        String respond = "";

        try {
            // Initial click response
            ClickResponse clickResponse = new ClickResponse();

            // Check for internet connection
            checkInternet(context);

            // Send click request
            respond = NetworkUtils.getInstance().click(adId, configuration, context);

            // Create json envelope
            JsonEnvelope jsonEnvelope = new JsonEnvelope(respond);
            JSONObject jsonObject = jsonEnvelope.getJsonObject();
            clickResponse.responseStatus = jsonObject.getString("responseStatus");

            if(clickResponse.responseStatus.equals("OK_EMPTY")){
                logEmpty(clickResponse, TAG_CLICK);
            }

            if(clickResponse.responseStatus.equals("ERROR")){
                // Write error
                clickResponse.message = jsonObject.optString("message", "");
                clickResponse.errorCode = jsonObject.optInt("errorCode", -1);
                logError(clickResponse, TAG_CLICK);
            }

            // Return
            return clickResponse;
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + respond, e);
        }
    }

    /**
     * Sends the external ad's status report and returns the server's status. Error details are
     * filled only when the status is ERROR.
     */
    public static ExternalReportResponse externalReport(String adId, ExternalBannerStatus status, BannerConfiguration configuration, Context context) throws DataStorageException {
        String respond = "";

        try {
            // Initial external report response
            ExternalReportResponse externalReportResponse = new ExternalReportResponse();

            // Check for internet connection
            checkInternet(context);

            // Send external report request
            respond = NetworkUtils.getInstance().externalReport(adId, status, configuration, context);

            // Create json envelope
            JsonEnvelope jsonEnvelope = new JsonEnvelope(respond);
            JSONObject jsonObject = jsonEnvelope.getJsonObject();
            externalReportResponse.responseStatus = jsonObject.getString("responseStatus");

            if(externalReportResponse.responseStatus.equals("OK_EMPTY")){
                logEmpty(externalReportResponse, TAG_EXTERNAL_REPORT);
            }

            if(externalReportResponse.responseStatus.equals("ERROR")){
                // Write error
                externalReportResponse.message = jsonObject.optString("message", "");
                externalReportResponse.errorCode = jsonObject.optInt("errorCode", -1);
                logError(externalReportResponse, TAG_EXTERNAL_REPORT);
            }

            // Return
            return externalReportResponse;
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + respond, e);
        }
    }

    /**
     * Sends a video-completion report for adId and returns the status. Error details are filled
     * only for ERROR.
     */
    public static VideoReportResponse videoReport(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {
        String respond = "";

        try {
            // Initial video report response
            VideoReportResponse videoReportResponse = new VideoReportResponse();

            // Check for internet connection
            checkInternet(context);

            // Send video report request
            respond = NetworkUtils.getInstance().videoReport(adId, configuration, context);

            // Create json envelope
            JsonEnvelope jsonEnvelope = new JsonEnvelope(respond);
            JSONObject jsonObject = jsonEnvelope.getJsonObject();
            videoReportResponse.responseStatus = jsonObject.getString("responseStatus");

            if(videoReportResponse.responseStatus.equals("OK_EMPTY")){
                logEmpty(videoReportResponse, TAG_VIDEO_REPORT);
            }

            if(videoReportResponse.responseStatus.equals("ERROR")){
                // Write error
                videoReportResponse.message = jsonObject.optString("message", "");
                videoReportResponse.errorCode = jsonObject.optInt("errorCode", -1);
                logError(videoReportResponse, TAG_VIDEO_REPORT);
            }

            // Return
            return videoReportResponse;
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + respond, e);
        }
    }

    /**
     * Produces a line such as "CLICK responseStatus:ERROR:-1 ()" when the server sent neither a
     * message nor an error code.
     */
    private static void logError(BaseResponse baseResponse, String request){
        AdsLogger.Log(String.format("%s responseStatus:%s:%d (%s)", request,
                baseResponse.responseStatus,
                baseResponse.errorCode,
                baseResponse.message));
    }

    /**
     * Produces a line such as "IMPRESSION responseStatus:OK_EMPTY".
     */
    private static void logEmpty(BaseResponse baseResponse, String request){
        AdsLogger.Log(String.format("%s responseStatus:%s", request,
                baseResponse.responseStatus));
    }

    /**
     * Returns true only when an active network reports itself connected. A null context returns
     * false without querying the system service.
     */
    private static boolean checkInternet(Context context) throws DataStorageException {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so it must be checked
            // before calling isConnected.
            isConnected = (networkInfo != null && networkInfo.isConnected());
        }
        return isConnected;
    }
}
