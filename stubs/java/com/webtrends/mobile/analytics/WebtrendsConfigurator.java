// Stand-in for the web-analytics library's setup (analytics, not rebuilt): it records nothing.
package com.webtrends.mobile.analytics;

import android.content.Context;

public final class WebtrendsConfigurator {
    private WebtrendsConfigurator() {
    }

    public static void ConfigureDC(Context context) {
    }
}
