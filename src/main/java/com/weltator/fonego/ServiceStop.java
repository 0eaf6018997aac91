/*
 * Stops FoneService whenever this receiver gets a broadcast, whatever the intent carries.
 */
package com.weltator.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStop extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, FoneService.class));
    }
}
