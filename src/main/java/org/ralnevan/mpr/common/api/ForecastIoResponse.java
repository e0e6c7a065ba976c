package org.ralnevan.mpr.common.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forecast.io-shaped forecast: "currently" and the days of "daily.data", today first.
 */
public class ForecastIoResponse {

    private WeatherBlock current;
    private List<WeatherBlock> daily = new ArrayList<WeatherBlock>();

    private ForecastIoResponse() {}

    static ForecastIoResponse fromJson(JSONObject json) throws JSONException {
        ForecastIoResponse response = new ForecastIoResponse();
        response.current = WeatherBlock.fromJson(json.getJSONObject("currently"));
        JSONArray days = json.getJSONObject("daily").getJSONArray("data");
        for (int i = 0; i < days.length(); i++)
            response.daily.add(WeatherBlock.fromJson(days.getJSONObject(i)));
        return response;
    }

    public WeatherBlock getCurrent() {
        return current;
    }

    /**
     * The days in order; the list may be changed by the caller.
     */
    public List<WeatherBlock> getDaily() {
        return daily;
    }
}
