package com.weltator.fonego;

import android.content.Context;
import android.content.Intent;

/**
 * Stops the service, as ServiceStop does, when the USB cable is pulled.
 */
public class USBDiskReceiver extends ServiceStop {
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("connected", true)) {
            super.onReceive(context, intent);
        }
    }
}
