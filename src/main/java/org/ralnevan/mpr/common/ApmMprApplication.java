/*
 * Keeps a static reference to the running application for get(), and at process start initializes
 * Parse with keys from string resources, registers the push callback and queues a save of the
 * current Parse installation, then starts comScore and Webtrends collection. Push routing depends
 * on a stored preference that setupPushNotifications reads each time it runs.
 */
package org.ralnevan.mpr.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.comscore.analytics.comScore;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

public class ApmMprApplication extends Application {
    /**
     * Set by both the constructor and onCreate and cleared in onTerminate, so get() returns null
     * outside that span.
     */
    private static ApmMprApplication mSelf;

    public ApmMprApplication() {
        mSelf = this;
    }

    @Override
    public void onCreate() {
        mSelf = this;
        super.onCreate();
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        setupPushNotifications(this);
        ParseInstallation.getCurrentInstallation().saveEventually();
        
        comScore.setAppContext(this);
        comScore.enableAutoUpdate();
       
        WebtrendsConfigurator.ConfigureDC(this);
    }

    public static void setupPushNotifications(Context ctx) {
        // The callback is registered against the application context whatever Context is passed
        // in; with the preference off or absent-but-default-true the branches below differ only in
        // target.
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean pushEnable = prefs.getBoolean("settings.push_notifications", true);

        if(pushEnable) {
            PushService.setDefaultPushCallback(ctx, MainActivity.class , R.drawable.ic_launcher );
        } else {
            PushService.setDefaultPushCallback(ctx, null);
        }
    }

    public static ApmMprApplication get() {
        return mSelf;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mSelf = null;
    }
}
