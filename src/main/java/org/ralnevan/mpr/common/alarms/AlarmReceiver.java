/*
 * Turns any broadcast it receives into an ACTION_START command for AlarmControllerService, which
 * then starts alarm playback; the contents of the received intent are ignored.
 */
package org.ralnevan.mpr.common.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent received) {
        Log.d("alarm-receiver", "Starting Service");
        Intent intent = new Intent(context, AlarmControllerService.class);
        intent.setAction(AlarmControllerService.ACTION_START);
        context.startService(intent);
    }
}
