package com.weltator.fonego;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;

/**
 * Asks Android, for a result, to make a package the default SMS app, and hands the answer to
 * FoneService (smsResult, smsResultPending). Its nested receivers and service are what Android asks of an app
 * that may become the default SMS app; this app keeps no messages of its own, so they do nothing.
 */
public class SmsDefaultActivity extends Activity {
    static final String EXTRA_PACKAGE = "packagename";
    private static final int REQUEST_DEFAULT_SMS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packagename = getIntent().getStringExtra(EXTRA_PACKAGE);
        if (packagename == null) {
            finish();
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packagename);
        startActivityForResult(intent, REQUEST_DEFAULT_SMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEFAULT_SMS) {
            FoneService.smsResult = resultCode == RESULT_OK ? "ok" : "failed";
            FoneService.smsResultPending = false;
            finish();
        }
    }

    public static class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public static class WapReceiver extends Receiver {
    }

    public static class RespondService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
