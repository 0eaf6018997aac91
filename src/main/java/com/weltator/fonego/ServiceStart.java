package com.weltator.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceStart extends BroadcastReceiver {
    public void onReceive(Context c, Intent inte) {
        FoneService.mPort = inte.getIntExtra("port", FoneService.mPort);
        Intent serviceIntent = new Intent(c, FoneService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.startForegroundService(serviceIntent);
        } else {
            c.startService(serviceIntent);
        }
    }
}
