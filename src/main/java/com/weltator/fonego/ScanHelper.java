/*
 * Runs one media scan of a file and hands back the content URI the scanner assigns. start connects
 * the scanner, the connect callback starts the scan, and the completion callback stores the URI
 * and sets a volatile flag. wait4Result polls that flag every 500 ms, then disconnects.
 */
package com.weltator.fonego;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
    private String m_file = null;                          ///< File name to scan
    private String m_mime = null;                          ///< Mime type
    private volatile boolean m_finished = false;                               ///< Flag indicates if scan is finished
    private MediaScannerConnection m_scanner;          ///< Scanner object
    private Uri m_ret;
    private Lock m_lockScan = new ReentrantLock();
    private Condition m_condFinish = m_lockScan.newCondition();

    ScanHelper(Context ctx){
        m_scanner = new MediaScannerConnection(ctx, this);
    }
    /**
     * Always returns true; the scan itself starts only once the connection callback fires.
     */
    public boolean start(String file, String mime) {
        m_file = file;
        m_mime = mime;
        m_finished = false;
        m_scanner.connect();
        return true;
    }
    /**
     * Blocks until onScanCompleted runs, so it cannot run on a thread the scanner callbacks need;
     * the URI may be null when the scan fails.
     */
    public Uri wait4Result() {
        while (!m_finished) {
            SystemClock.sleep(500);
        }
        m_scanner.disconnect();
        return m_ret;
    }

    public void onMediaScannerConnected() {
        Log.e("FoneGo", "scanner connected");
        m_scanner.scanFile(m_file, m_mime);
    }

    public void onScanCompleted(String path, Uri uri) {
        if (path.length() > 0) {
            Log.e("FoneGo", "scanner completed. path:" + path);
        } else {
            Log.e("FoneGo", "scanner completed. But path is empty");
        }
        // m_ret is written before the volatile flag, so the polling thread sees it once it sees
        // the flag.
        m_ret = uri;
        m_finished = true;
    }

}
