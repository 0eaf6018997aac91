/*
 * Keeps the battery level and charging state from each battery broadcast in static volatile
 * fields, so other threads, such as the device_info request in Misc, can read the latest values
 * without locking.
 */
package com.weltator.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    /** Battery level in percent */
    public static volatile int level;
    public static volatile boolean charging;

    public void onReceive(Context context, Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the raw level to percent. For example, level 40 at scale 50 gives 40*100/50 = 80,
        // and a scale of 0 or less gives 0 instead of dividing by zero.
        level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
