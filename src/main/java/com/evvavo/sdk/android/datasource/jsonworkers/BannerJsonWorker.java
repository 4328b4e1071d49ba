/*
 * Turns reply JSON into Banner and ExternalBannerInfo values. Missing optional fields fall back to
 * "" or 0. A missing required field makes getString throw JSONException, which reaches the caller.
 * An outside network's settings are copied key by key into a new map.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.dataobjects.Banner;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "ad" object and the entries of "externalAdRequests" of a getBanner reply.
 */
public class BannerJsonWorker {

    /**
     * {"adType":"html","refreshInterval":30,"width":320,"height":50,"html":"..."}; only html is
     * required.
     */
    public static Banner loadBanner(JSONObject jsonObject) throws JSONException {
        // A missing or non-numeric refreshInterval becomes 0, which means the ad is never
        // refreshed.
        return new Banner(jsonObject.optString("adType", ""),
                jsonObject.optInt("refreshInterval", 0),
                jsonObject.optInt("width", 0),
                jsonObject.optInt("height", 0),
                jsonObject.getString("html"));
    }

    /**
     * {"adType":"banner","network":"admob","networkSettings":{"adunitid":"..."}}; network is
     * required.
     */
    public static ExternalBannerInfo loadExternalBanner(JSONObject jsonObject) throws JSONException {
        Map<String, Object> settings = new HashMap<String, Object>();
        // Missing networkSettings, or settings that are not an object, give an empty map rather
        // than null.
        JSONObject settingsObject = jsonObject.optJSONObject("networkSettings");
        if (settingsObject != null) {
            Iterator<String> keys = settingsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep the JSON library's types; a nested object stays a JSONObject.
                settings.put(key, settingsObject.get(key));
            }
        }
        return new ExternalBannerInfo(jsonObject.optString("adType", ""),
                jsonObject.getString("network"), settings);
    }
}
