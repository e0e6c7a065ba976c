/*
 * Checks the weather screen against the JSON that the forecast URL serves for the same
 * coordinates. openWeather seeds a last known location when it is given one, then launches
 * MainActivity. It waits for the weather ad unit to be stored, clicks the weather button, and
 * builds WeatherActivity from the intent that was started. mMain keeps that MainActivity for
 * clickWeather and for later checks. view() follows nested ids from an activity's decor view or
 * from a view, and text, image and iconRes read shown text, drawable resource ids and expected
 * resources.
 */
package org.ralnevan.mpr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apphost.Host;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.api.ForecastIoResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * There are sixteen names, one for each 22.5-degree sector starting at N, so index times 22.5
     * gives a sector's centre bearing.
     */
    private static final List<String> COMPASS =
            Arrays.asList("N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" "));

    private MainActivity mMain;

    /** Starts the app, waits for its config, taps the weather button and opens what it starts. */
    private ActivityController<WeatherActivity> openWeather(Location location) throws Exception {
        if (location != null)
            shadowOf(lm()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for this key means the config has been stored before the weather button is
        // clicked.
        Host.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(mMain).contains("ads.weather_unit"));
        return clickWeather();
    }

    private ActivityController<WeatherActivity> clickWeather() {
        mMain.findViewById(R.id.button_weather).performClick();
        return Robolectric.buildActivity(WeatherActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
    }

    private static LocationManager lm() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The view reached from an activity or view through the given ids. */
    private static View view(Object root, int... ids) {
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        for (int id : ids)
            v = v.findViewById(id);
        return v;
    }

    private static String text(Object root, int... ids) {
        return ((TextView) view(root, ids)).getText().toString();
    }

    private static int image(Object root, int id) {
        return shadowOf(((ImageView) view(root, id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Icon names match drawable fields once hyphens are removed; for example, partly-cloudy-day
     * gives partlycloudyday. A name with no such field throws NoSuchFieldException.
     */
    private static int iconRes(String icon) throws Exception {
        return R.drawable.class.getField(icon.replace("-", "")).getInt(null);
    }

    private static String deg(JSONObject o, String key) throws Exception {
        // Rounds half up to a whole number and adds a degree sign, so 72.5 gives "73°".
        return String.format(Locale.US, "%.0f\u00b0", o.getDouble(key));
    }

    private static JSONObject served(double lat, double lon) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_forecast);
        // Locale.US keeps the coordinates' decimal point a dot. The \\A delimiter makes next()
        // return the whole stream as one token.
        try (Scanner in = new Scanner(new URL(String.format(Locale.US, url, lat, lon)).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void showsTheForecastTheServerComputedForTheLastKnownLocation() throws Exception {
        Host.start(60000);
        WeatherActivity w = openWeather(at(44.98, -93.27)).get();
        Host.waitUntil(() -> !text(w, R.id.text_current).isEmpty());
        JSONObject json = served(44.98, -93.27);
        JSONObject now = json.getJSONObject("currently");
        JSONArray days = json.getJSONObject("daily").getJSONArray("data");

        assertEquals(now.getString("summary"), text(w, R.id.text_current));
        assertEquals(iconRes(now.getString("icon")), image(w, R.id.image_current));
        // it moves with the hour between the two requests
        assertEquals(now.getDouble("temperature"),
                Double.parseDouble(text(w, R.id.text_temp_current).replace("\u00b0", "")), 1);
        assertEquals(Math.round(now.getDouble("precipProbability") * 100) + "%", text(w, R.id.info_precip, android.R.id.text1));
        assertEquals(Math.round(now.getDouble("windSpeed")) + " mph", text(w, R.id.info_wind, android.R.id.text1));
        // the direction named is within 12 degrees of the bearing
        assertTrue((COMPASS.indexOf(text(w, R.id.info_wind, android.R.id.text2)) * 22.5
                - now.getInt("windBearing") + 372) % 360 <= 24);
        assertEquals(Math.round(now.getDouble("humidity") * 100) + "%", text(w, R.id.info_humidity, android.R.id.text1));

        JSONObject today = days.getJSONObject(0);
        assertEquals(today.getString("summary"), text(w, R.id.text_fc));
        assertEquals(deg(today, "temperatureMin"), text(w, R.id.text_temp_min));
        assertEquals(deg(today, "temperatureMax"), text(w, R.id.text_temp_max));

        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
        // Slots forecast_1 to forecast_7 are matched against daily entries 1 to 7, since entry 0
        // is today. Entry times are in seconds, which is why they are multiplied by 1000 for Date.
        for (int i = 1; i <= 7; i++) {
            JSONObject day = days.getJSONObject(i);
            View slot = view(w, R.id.class.getField("forecast_" + i).getInt(null));
            assertEquals(weekday.format(new Date(day.getLong("time") * 1000)), text(slot, R.id.text_date));
            assertEquals(iconRes(day.getString("icon")), image(slot, R.id.image_icon));
            assertEquals(deg(day, "temperatureMax"), text(slot, R.id.text_temp_max));
            assertEquals(deg(day, "temperatureMin"), text(slot, R.id.text_temp_min));
        }
    }

    @Test
    public void withoutALocationAsksForOneFixAndShowsTheForecastItBrings() throws Exception {
        Host.start(60000);
        ActivityController<WeatherActivity> c = openWeather(null);
        // With no last known location, the screen registers exactly one location request through a
        // pending intent.
        assertEquals(1, shadowOf(lm()).getLocationUpdatePendingIntents().size());

        shadowOf(lm()).simulateLocation(at(-33.87, 151.21));
        Intent fix = shadowOf(mMain).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), fix.getComponent().getClassName());
        // singleTop: the fix comes back to the screen already open
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                c.get().getPackageManager().getActivityInfo(c.get().getComponentName(), 0).launchMode);
        // The simulated fix starts WeatherActivity again, and a singleTop activity receives that
        // intent through newIntent instead of as a new screen.
        c.newIntent(fix);
        Host.waitUntil(() -> !text(c.get(), R.id.text_current).isEmpty());
        assertEquals(served(-33.87, 151.21).getJSONObject("daily").getJSONArray("data").getJSONObject(0)
                .getString("summary"), text(c.get(), R.id.text_fc));
    }

    @Test
    public void aFailedRequestToastsAnErrorAndCloses() throws Exception {
        Host.start(60000);
        // Latitude 100 is out of range, and the test expects that to make the request fail.
        WeatherActivity w = openWeather(at(100, 0)).get();
        Host.waitUntil(w::isFinishing);
        assertEquals("Error loading weather data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBannerSitsAboveTheWeatherOnlyWithAnAdUnit() throws Exception {
        Host.start(60000);
        WeatherActivity w = openWeather(at(44.98, -93.27)).get();
        // The weather button is visible exactly when the weather_visible resource is true.
        assertEquals(mMain.getResources().getBoolean(R.bool.weather_visible),
                mMain.findViewById(R.id.button_weather).getVisibility() == View.VISIBLE);
        assertTrue(((ViewGroup) w.findViewById(R.id.weather_layout)).getChildAt(0) instanceof AdView);

        // Once the ad unit is removed from preferences, the next screen opened must not have an
        // AdView as its first child.
        PreferenceManager.getDefaultSharedPreferences(w).edit().remove("ads.weather_unit").commit();
        WeatherActivity plain = clickWeather().get();
        assertFalse(((ViewGroup) plain.findViewById(R.id.weather_layout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void windBearingSectorsIconNamesAndScales() throws Exception {
        Host.start(60000);
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Responses are built through the private fromJson and passed to callback directly, so no
        // request is made.
        Method fromJson = ForecastIoResponse.class.getDeclaredMethod("fromJson", JSONObject.class);
        fromJson.setAccessible(true);
        // Bearings pair with sectors by index: 11 gives N and 12 gives NNE, while 349 gives NNW
        // and 350 and -1 give N. The last icon, Rain with a capital letter, is expected to fall
        // back to the cloudy drawable.
        int[] bearings = {-1, 11, 12, 34, 35, 56, 57, 146, 147, 191, 192, 326, 327, 349, 350};
        String[] sectors = "N N NNE NNE NE NE ENE SE SSE S SSW NW NNW NNW N".split(" ");
        String[] icons = ("clear-day clear-night rain snow sleet wind fog cloudy partly-cloudy-day partly-cloudy-night"
                + " hail thunderstorm tornado hurricane Rain").split(" ");
        for (int i = 0; i < bearings.length; i++) {
            // The daily data gets eight entries, today plus the seven forecast slots, and only
            // today's low is set.
            w.callback((ForecastIoResponse) fromJson.invoke(null, new JSONObject("{currently:{precipProbability:0.5,icon:"
                    + icons[i] + ",windBearing:" + bearings[i] + "},daily:{data:[{temperatureMin:40},{},{},{},{},{},{},{}]}}")), null);
            assertEquals(sectors[i], text(w, R.id.info_wind, android.R.id.text2));
            assertEquals(i < 14 ? iconRes(icons[i]) : R.drawable.cloudy, image(w, R.id.image_current));
        }
        // a fraction shown as percent; today's low as given
        assertEquals("50%", text(w, R.id.info_precip, android.R.id.text1));
        assertEquals("40\u00b0", text(w, R.id.text_temp_min));
    }
}
