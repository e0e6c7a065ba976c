// Stand-in for the web-analytics library's collector (analytics, not rebuilt): it records nothing
// remote.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

public final class WebtrendsDataCollector {
    private static final WebtrendsDataCollector sInstance = new WebtrendsDataCollector();
    private static final Logger sLog = new Logger();

    private WebtrendsDataCollector() {
    }

    public static WebtrendsDataCollector getInstance() {
        return sInstance;
    }

    public static Logger getLog() {
        return sLog;
    }

    public void onActivityStart(String name, Map<String, String> params) throws IllegalWebtrendsParameterValueException {
    }

    public void onActivityEnd(String name, Map<String, String> params) throws IllegalWebtrendsParameterValueException {
    }

    public static final class Logger {
        private Logger() {
        }

        public void d(String message) {
            Log.d("WebtrendsDataCollector", String.valueOf(message));
        }
    }
}
