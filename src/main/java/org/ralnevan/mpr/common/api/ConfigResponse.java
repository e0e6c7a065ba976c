/*
 * Parses the app configuration JSON into a ConfigResponse. Only "categories" is required; the URLs
 * and ad units are read with optString so that absent values stay null. Each category parses its
 * own feeds, so one bad entry anywhere makes fromJson throw.
 */
package org.ralnevan.mpr.common.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configuration: navigation categories, donate link, stations list and ad settings.
 */
public class ConfigResponse {

    private String donateUrl;
    private String donateImageUrl;
    private String stationGroupUrl;
    private int adFrequency;
    private String homeAdUnit;
    private String weatherAdUnit;
    private List<Category> categories = new ArrayList<Category>();

    private ConfigResponse() {}

    static ConfigResponse fromJson(JSONObject json) throws JSONException {
        ConfigResponse config = new ConfigResponse();
        config.donateUrl = optString(json, "donate_url");
        config.donateImageUrl = optString(json, "donate_image_url");
        config.stationGroupUrl = optString(json, "stations_url");
        // A missing or non-numeric ad_frequency reads as 0.
        config.adFrequency = json.optInt("ad_frequency");
        JSONObject units = json.optJSONObject("ad_units");
        // Without an "ad_units" object both ad unit ids stay null.
        if (units != null) {
            config.homeAdUnit = optString(units, "home");
            config.weatherAdUnit = optString(units, "weather");
        }
        // Required: a missing array, or any category that fails to parse, fails the whole config
        // request.
        JSONArray cats = json.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++)
            config.categories.add(Category.fromJson(cats.getJSONObject(i)));
        return config;
    }

    /**
     * The string under key, or null when the key is missing or null (optString would give "").
     */
    static String optString(JSONObject json, String key) {
        // {"a": null} and {} both give null for "a", where optString alone would return "" (or
        // "null" for some JSON libraries).
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getDonateUrl() {
        return donateUrl;
    }

    public String getDonateImageUrl() {
        return donateImageUrl;
    }

    public String getStationGroupUrl() {
        return stationGroupUrl;
    }

    public int getAdFreqency() {
        return adFrequency;
    }

    public String getHomeAdUnit() {
        return homeAdUnit;
    }

    public String getWeatherAdUnit() {
        return weatherAdUnit;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
