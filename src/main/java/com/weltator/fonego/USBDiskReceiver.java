package com.weltator.fonego;

import android.content.Context;
import android.content.Intent;

/**
 * Stops the service, as ServiceStop does, when the USB cable is pulled.
 */
public class USBDiskReceiver extends ServiceStop {
    public void onReceive(Context c, Intent inte) {
        if (!inte.getBooleanExtra("connected", true)) {
            super.onReceive(c, inte);
        }
    }
}
