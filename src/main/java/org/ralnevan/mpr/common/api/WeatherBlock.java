/*
 * Holds one forecast data point, read with the opt getters, so fromJson never throws even when
 * fields are missing. It is used both for the current conditions and for each daily entry; a daily
 * entry normally fills temperatureMin and temperatureMax rather than temperature, and a current
 * one the reverse.
 */
package org.ralnevan.mpr.common.api;

import org.json.JSONObject;

/**
 * One forecast.io data point: the current conditions or one day. A field the point lacks reads
 * as NaN (numbers), 0 (time, bearing) or "" (text).
 */
public class WeatherBlock {

    private String summary;
    private String icon;
    private long time;
    private double temperature;
    private double temperatureMin;
    private double temperatureMax;
    private double precipProbability;
    private double windSpeed;
    private int windBearing;
    private double humidity;

    private WeatherBlock() {}

    static WeatherBlock fromJson(JSONObject json) {
        WeatherBlock block = new WeatherBlock();
        block.summary = json.optString("summary");
        block.icon = json.optString("icon");
        block.time = json.optLong("time");
        // A missing value is NaN, and NaN compares false with everything, so it must be tested
        // with Double.isNaN before display.
        block.temperature = json.optDouble("temperature");
        block.temperatureMin = json.optDouble("temperatureMin");
        block.temperatureMax = json.optDouble("temperatureMax");
        block.precipProbability = json.optDouble("precipProbability");
        block.windSpeed = json.optDouble("windSpeed");
        // optInt truncates a fractional bearing, e.g. 271.6 becomes 271, and a missing bearing
        // looks like north (0).
        block.windBearing = json.optInt("windBearing");
        block.humidity = json.optDouble("humidity");
        return block;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Seconds since the epoch.
     */
    public long getTime() {
        return time;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    /**
     * A fraction from 0 to 1.
     */
    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    /**
     * A fraction from 0 to 1.
     */
    public double getHumidity() {
        return humidity;
    }
}
