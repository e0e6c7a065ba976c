/*
 * Shows current conditions and a daily forecast for the device's last known location, with an
 * optional banner ad. onCreate looks up the views, adds an ad when an ad unit id is stored in
 * preferences, and calls refresh. refresh either fetches weather through Api.getWeather or asks
 * LocationManager for one location fix, which is delivered by starting this activity again.
 * callback fills the views from the ForecastIoResponse, using the two static helpers to turn wind
 * bearing and icon names into text and drawables. On an error it shows a toast and closes the
 * activity.
 */
package org.ralnevan.mpr.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ralnevan.mpr.common.api.Api;
import org.ralnevan.mpr.common.api.ForecastIoResponse;
import org.ralnevan.mpr.common.api.WeatherBlock;

public class WeatherActivity extends Activity implements Api.Callback<ForecastIoResponse> {

    /**
     * Layout ids of the forecast rows, filled in order from the daily list after today's entry is
     * removed; the array length sets how many days are shown.
     */
    private static final int[] FORECAST_ITEM_IDS = {
            R.id.forecast_1,
            R.id.forecast_2,
            R.id.forecast_3,
            R.id.forecast_4,
            R.id.forecast_5,
            R.id.forecast_6,
            R.id.forecast_7
    };

    /**
     * Loading indicator, shown by refresh and hidden when callback runs, whether the call
     * succeeded or failed.
     */
    private View progress;

    private TextView textCurrent, textFC, textTempCurrent, textTempMin, textTempMax;
    private TextView textPrecip, textWindSpeed, textWindDir, textHumidity;
    private ImageView imageCurrent;
    private AdView adView;
    private LinearLayout weatherLayout;

    /**
     * Forecast row views in the same order as FORECAST_ITEM_IDS; row i shows daily entry i of the
     * response once the first entry has been taken out.
     */
    private ArrayList<View> forecastViews = new ArrayList<View>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_weather);

        progress = findViewById(android.R.id.progress);
        textCurrent = (TextView) findViewById(R.id.text_current);
        imageCurrent = (ImageView) findViewById(R.id.image_current);
        textFC = (TextView) findViewById(R.id.text_fc);
        textTempCurrent = (TextView) findViewById(R.id.text_temp_current);
        textTempMin = (TextView) findViewById(R.id.text_temp_min);
        textTempMax = (TextView) findViewById(R.id.text_temp_max);
        weatherLayout = (LinearLayout) findViewById(R.id.weather_layout);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isPhone = getResources().getBoolean(R.bool.isPhone);
        // A null ad unit id leaves adView null, so the lifecycle methods below skip the ad
        // entirely.
        String unit = prefs.getString(NavigationFragment.PREF_AD_UNIT_WEATHER, null);
        if(unit != null) {
            adView = new AdView(this);
            // Phones get the smaller banner size and other devices the leaderboard size, as chosen
            // by the isPhone boolean resource.
            adView.setAdSize(isPhone ? AdSize.BANNER : AdSize.LEADERBOARD);
            adView.setAdUnitId(unit);
            // Index 0 puts the ad above the weather content in the layout.
            weatherLayout.addView(adView, 0, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Each info block is a shared item layout with text1, text2 and icon children. For wind
        // both texts are filled at runtime, while precipitation and humidity get fixed captions in
        // text2.
        textPrecip = (TextView) findViewById(R.id.info_precip).findViewById(android.R.id.text1);
        ((TextView) findViewById(R.id.info_precip).findViewById(android.R.id.text2)).setText("Chance");
        textWindSpeed = (TextView) findViewById(R.id.info_wind).findViewById(android.R.id.text1);
        textWindDir = (TextView) findViewById(R.id.info_wind).findViewById(android.R.id.text2);
        textHumidity = (TextView) findViewById(R.id.info_humidity).findViewById(android.R.id.text1);
        ((TextView) findViewById(R.id.info_humidity).findViewById(android.R.id.text2)).setText("Humidity");

        ((ImageView) findViewById(R.id.info_precip).findViewById(android.R.id.icon)).setImageResource(R.drawable.weather_umbrella);
        ((ImageView) findViewById(R.id.info_wind).findViewById(android.R.id.icon)).setImageResource(R.drawable.weather_wind);
        ((ImageView) findViewById(R.id.info_humidity).findViewById(android.R.id.icon)).setImageResource(R.drawable.weather_humidity);

        for (int id : FORECAST_ITEM_IDS) {
            forecastViews.add(findViewById(id));
        }

        // false marks the first attempt, which is the only one allowed to request a new location
        // fix when none is cached.
        refresh(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reached when the PendingIntent from refresh brings this activity back after a location
        // update. true prevents asking for yet another fix if the cached location is still null.
        refresh(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused here and destroyed in onDestroy before the superclass call, the reverse
        // of onResume, which resumes it after.
        if (adView != null) adView.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();

        super.onDestroy();
    }

    /**
     * Uses the passive provider's cached location, so no fix is taken here. With no cache on the
     * first attempt it requests a single update; on a later attempt with no location it does
     * nothing more, and the progress view stays visible.
     */
    private void refresh(boolean notFirstAttempt) {
        progress.setVisibility(View.VISIBLE);

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location == null) {
            if (!notFirstAttempt) {
                // Get Location
                Intent intent = new Intent(this, WeatherActivity.class);
                // The update is delivered by starting this activity with this intent, which leads
                // to onNewIntent and a second refresh.
                PendingIntent pi = PendingIntent.getActivity(this, 1234, intent, 0);
                lm.requestSingleUpdate(new Criteria(), pi);
            }
        } else {
            // This activity is passed as both the context and the callback, so the result arrives
            // in callback below.
            Api.getWeather(this, location.getLatitude(), location.getLongitude(), this);
        }
    }

    @Override
    public void callback(ForecastIoResponse result, Throwable error) {
        // Hidden first so it goes away on both success and error.
        progress.setVisibility(View.GONE);

        if (result != null) {
            WeatherBlock current = result.getCurrent();
            textCurrent.setText(current.getSummary());
            textTempCurrent.setText(String.format(Locale.US, "%.0f°", current.getTemperature()));
            // Probability and humidity values are scaled by 100 for display, so 0.35 shows as
            // "35%". %.0f rounds, so 72.6 degrees shows as "73°".
            textPrecip.setText(String.format(Locale.US, "%.0f%%", current.getPrecipProbability() * 100));
            textWindSpeed.setText(String.format(Locale.US, "%.0f mph", current.getWindSpeed()));
            textWindDir.setText(getWindBearing(current.getWindBearing()));
            textHumidity.setText(String.format(Locale.US, "%.0f%%", current.getHumidity() * 100));
            imageCurrent.setImageResource(getImageForIcon(current.getIcon()));

            // remove(0) takes today's entry out of the response's daily list itself, so the loop
            // below starts at the next day.
            WeatherBlock fc = result.getDaily().remove(0);
            textFC.setText(fc.getSummary());
            textTempMin.setText(String.format(Locale.US, "%.0f°", fc.getTemperatureMin()));
            textTempMax.setText(String.format(Locale.US, "%.0f°", fc.getTemperatureMax()));

            // "EEE" gives the short day name, such as "Mon" (the JDK's SimpleDateFormat has no "c").
            SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.US);

            // Fills all seven row views, so the daily list must still hold at least seven entries
            // after today's entry is removed.
            for (int i = 0; i < forecastViews.size(); i++) {
                View forecastView = forecastViews.get(i);
                // getTime is in seconds and is multiplied by 1000 for Date; the day name is always
                // in US English.
                WeatherBlock b = result.getDaily().get(i);
                ((TextView) forecastView.findViewById(R.id.text_date)).setText(df.format(new Date(b.getTime() * 1000L)));
                ((ImageView) forecastView.findViewById(R.id.image_icon)).setImageResource(getImageForIcon(b.getIcon()));
                ((TextView) forecastView.findViewById(R.id.text_temp_max)).setText(String.format(Locale.US, "%.0f°", b.getTemperatureMax()));
                ((TextView) forecastView.findViewById(R.id.text_temp_min)).setText(String.format(Locale.US, "%.0f°", b.getTemperatureMin()));
            }
        } else if (error != null) {
            // The user sees a short toast, the activity closes, and the error is logged under the
            // weather tag.
            Toast.makeText(getApplicationContext(), "Error loading weather data", Toast.LENGTH_SHORT).show();
            finish();
            Log.e("weather", "Error", error);
        }
    }

    /**
     * Maps a bearing in degrees to one of 16 compass points, each about 22.5 degrees wide with
     * inclusive upper bounds. For example, 45 lies in 34 to 56 and gives "NE". Values from 0 to
     * 11, above 349, negative or over 360 keep the default "N".
     */
    private static String getWindBearing(int windBearing) {
        String windBearingText = "N";
        if (windBearing > 11 && windBearing <= 34) {
            windBearingText = "NNE";
        } else if (windBearing > 34 && windBearing <= 56) {
            windBearingText = "NE";
        } else if (windBearing > 56 && windBearing <= 79) {
            windBearingText = "ENE";
        } else if (windBearing > 79 && windBearing <= 101) {
            windBearingText = "E";
        } else if (windBearing > 101 && windBearing <= 124) {
            windBearingText = "ESE";
        } else if (windBearing > 124 && windBearing <= 146) {
            windBearingText = "SE";
        } else if (windBearing > 146 && windBearing <= 169) {
            windBearingText = "SSE";
        } else if (windBearing > 169 && windBearing <= 191) {
            windBearingText = "S";
        } else if (windBearing > 191 && windBearing <= 214) {
            windBearingText = "SSW";
        } else if (windBearing > 214 && windBearing <= 236) {
            windBearingText = "SW";
        } else if (windBearing > 236 && windBearing <= 259) {
            windBearingText = "WSW";
        } else if (windBearing > 259 && windBearing <= 281) {
            windBearingText = "W";
        } else if (windBearing > 281 && windBearing <= 304) {
            windBearingText = "WNW";
        } else if (windBearing > 304 && windBearing <= 326) {
            windBearingText = "NW";
        } else if (windBearing > 326 && windBearing <= 349) {
            windBearingText = "NNW";
        }
        return windBearingText;
    }

    /**
     * Matches the icon name exactly, including case, and returns a drawable resource id.
     * "partly-cloudy-night" gives partlycloudynight, while an unlisted name such as "drizzle"
     * gives cloudy.
     */
    private static int getImageForIcon(String iconDescription) {
        // When the icon descriptor does not match any of the string values
        // we use to determine how to set the image, default to the cloudy image.

        int imageRes = R.drawable.cloudy;

        if (iconDescription.equals("clear-day")) {
            imageRes = R.drawable.clearday;

        } else if (iconDescription.equals("clear-night")) {
            imageRes = R.drawable.clearnight;

        } else if (iconDescription.equals("rain")) {
            imageRes = R.drawable.rain;

        } else if (iconDescription.equals("snow")) {
            imageRes = R.drawable.snow;

        } else if (iconDescription.equals("sleet")) {
            imageRes = R.drawable.sleet;

        } else if (iconDescription.equals("wind")) {
            imageRes = R.drawable.wind;

        } else if (iconDescription.equals("fog")) {
            imageRes = R.drawable.fog;

        } else if (iconDescription.equals("cloudy")) {
            // Same result as the default; the known name is simply matched explicitly.
            imageRes = R.drawable.cloudy;

        } else if (iconDescription.equals("partly-cloudy-day")) {
            imageRes = R.drawable.partlycloudyday;

        } else if (iconDescription.equals("partly-cloudy-night")) {
            imageRes = R.drawable.partlycloudynight;

        } else if (iconDescription.equals("hail")) {
            imageRes = R.drawable.hail;

        } else if (iconDescription.equals("thunderstorm")) {
            imageRes = R.drawable.thunderstorm;

        } else if (iconDescription.equals("tornado")) {
            imageRes = R.drawable.tornado;

        } else if (iconDescription.equals("hurricane")) {
            imageRes = R.drawable.hurricane;
        }

        return imageRes;
    }
}
