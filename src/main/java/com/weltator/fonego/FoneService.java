package com.weltator.fonego;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs in the foreground and serves the desktop on 127.0.0.1:mPort.
 */
public class FoneService extends Service {
    public static int mPort;
    public static Context mContext;
    public static ContentResolver CONTENT_RESOLVER;
    /** Result of the change of the default SMS app: "ok" or "failed" */
    public static volatile String smsResult;
    /** True while the change of the default SMS app waits for its answer */
    public static volatile boolean smsResultPending;
    private ATcpServer mServer;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        CONTENT_RESOLVER = getContentResolver();
        startForeground(FoneNotification.ID, FoneNotification.build(this, false));
        mServer = new ATcpServer(mPort, this);
        new Thread(mServer).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v("FoneGo", "Service destroyed");
        mServer.stop();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @return the milliseconds that a raw_query gave back as a string, 0 when it is no number
     */
    public static long String2long(String millis) {
        try {
            return Long.parseLong(millis.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Asks Android to make the package the default SMS app; the answer sets smsResult and smsResultPending.
     */
    public static void startSmsDefaultActivity(String packagename) {
        Intent intent = new Intent(mContext, SmsDefaultActivity.class);
        intent.putExtra(SmsDefaultActivity.EXTRA_PACKAGE, packagename);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
