// Stand-in for the push service's setup call (push service, not rebuilt): it connects to nothing.
package com.parse;

import android.content.Context;

public final class Parse {
    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
