package com.weltator.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStop extends BroadcastReceiver {
    public void onReceive(Context c, Intent inte) {
        c.stopService(new Intent(c, FoneService.class));
    }
}
