// Stand-in for the push service (push service, not rebuilt): it keeps the callback it is given and
// sends nothing.
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {
    private static Class<? extends Activity> sCallback;
    private static int sIcon;

    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        setDefaultPushCallback(context, cls, 0);
    }

    /**
     * Keeps the activity a push opens and the icon it shows; a null class clears both.
     */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls, int icon) {
        sCallback = cls;
        sIcon = cls == null ? 0 : icon;
    }
}
