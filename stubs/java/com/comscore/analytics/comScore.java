// Stand-in for the audience-measurement library (analytics, not rebuilt): it records nothing.
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
    private comScore() {
    }

    public static void setAppContext(Context context) {
    }

    public static void enableAutoUpdate() {
    }

    public static void onUxActive() {
    }

    public static void onUxInactive() {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }
}
