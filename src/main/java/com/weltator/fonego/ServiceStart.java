/*
 * Starts FoneService on a broadcast, taking the port from the intent's "port" extra and keeping
 * the previous port when the extra is absent.
 */
package com.weltator.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceStart extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        FoneService.mPort = intent.getIntExtra("port", FoneService.mPort);
        Intent serviceIntent = new Intent(context, FoneService.class);
        // From Android O, a start from the background must be a foreground-service start. The
        // service meets this by calling startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
