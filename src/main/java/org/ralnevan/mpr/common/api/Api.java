/*
 * Runs every network request of the app through one helper. Each public getter wraps a Request,
 * whose run fetches text with get and parses it as JSON or RSS XML. execute runs it on AsyncTask's
 * thread pool and hands the result or the caught exception to the Callback in onPostExecute.
 * Parsed feeds are cached by URL in sFeeds, which is guarded by its own lock. Story parsing holds
 * the DATE_FORMAT_IN lock, which Bookmarks also takes.
 */
package org.ralnevan.mpr.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ralnevan.mpr.common.NavigationFragment;
import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.alarms.XmlDom;

/**
 * Requests to the content and forecast services. Each runs off the main thread and reports once,
 * on the main thread, through a Callback with either a result or an error.
 */
public class Api {

    /**
     * Exactly one argument is normally set: result on success, error on failure. A run that
     * returns null without throwing gives null for both.
     */
    public interface Callback<T> {
        void callback(T result, Throwable error);
    }

    /**
     * Parses pubDate once Story has dropped the colon of its offset ("Tue, 10 Jun 2014 10:30:00 -0500").
     * Story.fromXml uses both formats; they are shared, so parsing holds the lock on DATE_FORMAT_IN.
     */
    public static final SimpleDateFormat DATE_FORMAT_IN = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Not locked when used on its own; the pubDate lock covers it only inside Story.fromXml.
     */
    public static final SimpleDateFormat DATE_FORMAT_OUT = new SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.US);

    /**
     * Group 1 is the entity's name without '&' and ';', for example "#x41", "#65" or "amp".
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|lt|gt|amp|quot|apos);");

    /**
     * Feeds already fetched, by URL.
     */
    private static final Map<String, List<Story>> sFeeds = new HashMap<String, List<Story>>();

    /**
     * The work done off the main thread; any exception it throws is delivered to the Callback as
     * the error.
     */
    private interface Request<T> {
        T run() throws Exception;
    }

    public static void getConfig(Context context, boolean isPhone, Callback<ConfigResponse> callback) {
        // The device type goes in as a query parameter, e.g. "…?device=tablet" when isPhone is
        // false.
        final String url = context.getString(R.string.url_config) + "?device=" + (isPhone ? "phone" : "tablet");
        execute(new Request<ConfigResponse>() {
            @Override
            public ConfigResponse run() throws Exception {
                return ConfigResponse.fromJson(new JSONObject(get(url)));
            }
        }, callback);
    }

    public static void getFeed(Context context, final String url, final boolean refresh, Callback<List<Story>> callback) {
        execute(new Request<List<Story>>() {
            @Override
            public List<Story> run() throws Exception {
                List<Story> stories;
                // The lock is held only for map access, not during the download, so other feeds
                // can load at the same time.
                synchronized (sFeeds) {
                    stories = sFeeds.get(url);
                }
                // refresh forces a new download even if the URL is cached. On failure the
                // exception leaves the old cache entry untouched.
                if (stories == null || refresh) {
                    // A document without a channel element gives an empty list, and that empty
                    // list is cached.
                    XmlDom channel = new XmlDom(get(url)).child("channel");
                    stories = new ArrayList<Story>();
                    if (channel != null) {
                        // Held across the whole loop so that no other thread uses the shared date
                        // formats while items are parsed.
                        synchronized (DATE_FORMAT_IN) {
                            for (XmlDom item : channel.children("item")) {
                                try {
                                    stories.add(Story.fromXml(item));
                                } catch (ParseException e) {
                                    // an item whose date does not parse is left out
                                } catch (StringIndexOutOfBoundsException e) {
                                    // a date without a colon does not parse either
                                }
                            }
                        }
                    }
                    // The last request to finish wins when two requests for the same URL run at
                    // the same time.
                    synchronized (sFeeds) {
                        sFeeds.put(url, stories);
                    }
                }
                // Callers may change the list they get, so the stored one is not handed out.
                return new ArrayList<Story>(stories);
            }
        }, callback);
    }

    public static void getStations(Context context, Callback<List<Station>> callback) {
        final String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NavigationFragment.PREF_STATIONS_URL, null);
        execute(new Request<List<Station>>() {
            @Override
            public List<Station> run() throws Exception {
                // A missing "stations" array or a bad entry throws JSONException, so the callback
                // gets an error rather than a partial list.
                JSONArray array = new JSONObject(get(url)).getJSONArray("stations");
                List<Station> stations = new ArrayList<Station>();
                for (int i = 0; i < array.length(); i++)
                    stations.add(Station.fromJson(array.getJSONObject(i)));
                return stations;
            }
        }, callback);
    }

    public static void getWeather(Context context, double lat, double lon, Callback<ForecastIoResponse> callback) {
        // Locale.US keeps the decimal point in the coordinates, e.g. 44.98 rather than 44,98.
        final String url = String.format(Locale.US, context.getString(R.string.url_forecast), lat, lon);
        execute(new Request<ForecastIoResponse>() {
            @Override
            public ForecastIoResponse run() throws Exception {
                return ForecastIoResponse.fromJson(new JSONObject(get(url)));
            }
        }, callback);
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connection that is present but not connected counts as no internet.
        return info != null && info.isConnected();
    }

    /**
     * Decodes one level of entities (&lt; &gt; &amp; &quot; &apos; and numeric ones), so an
     * entity-escaped body becomes HTML again. A missing body gives an empty one.
     */
    public static String unescapeHtml(String escaped) {
        if (escaped == null)
            return "";
        Matcher m = ENTITY.matcher(escaped);
        StringBuffer sb = new StringBuffer();
        // Matching resumes after each replacement, so only one level is decoded: "&amp;lt;"
        // becomes "&lt;". For "#x41", charAt(1) is 'x', so "41" is parsed as hex 65 and becomes
        // "A".
        while (m.find()) {
            String name = m.group(1);
            String c;
            if (name.equals("lt")) c = "<";
            else if (name.equals("gt")) c = ">";
            else if (name.equals("amp")) c = "&";
            else if (name.equals("quot")) c = "\"";
            else if (name.equals("apos")) c = "'";
            else if (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                c = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            else
                c = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        // Copies the text after the last entity; with no entities, the whole input is copied
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * GETs a URL and returns the body as UTF-8 text.
     */
    static String get(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out);
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * GETs a URL into a stream; any status other than 200 is an IOException.
     */
    static void download(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both connecting and each read give up after 15 seconds with an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // Redirects that HttpURLConnection does not follow also count as failures here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            conn.disconnect();
        }
    }

    /**
     * Each call makes a new AsyncTask, and the thread pool lets requests run in parallel.
     * Callbacks arrive in completion order, not call order.
     */
    private static <T> void execute(final Request<T> request, final Callback<T> callback) {
        new AsyncTask<Void, Void, T>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs the second after the
            // first, so the value is seen.
            private Exception mError;

            @Override
            protected T doInBackground(Void... params) {
                try {
                    return request.run();
                } catch (Exception e) {
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                callback.callback(result, mError);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
