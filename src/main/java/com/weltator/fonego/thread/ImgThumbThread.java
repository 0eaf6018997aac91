/*
 * Runs walk on its own thread and adds what it finds to a shared JSON array under the object's
 * lock. A polling thread calls getObject to take the items found since its last call, plus a done
 * flag. That flag is set once walk returns or throws. The base walk reads each .thumbdata file
 * record by record, and subclasses replace walk and cancelled.
 */
package com.weltator.fonego.thread;

import android.os.Environment;
import android.util.Log;

import com.weltator.fonego.MiniThumbFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Walks the .thumbdata files of DCIM/.thumbnails and collects each filled record (path, offset, length),
 * so that "PULL file path:offset:length" fetches it.
 */
public class ImgThumbThread extends Thread {
    public volatile boolean isCancel;
    public volatile boolean isRunning;
    private JSONArray mFound = new JSONArray();
    /**
     * Volatile, because it is written by the walking thread and read by the thread that polls
     * getObject.
     */
    private volatile boolean mDone;

    @Override
    public void run() {
        try {
            walk();
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while walking: " + e.toString());
        }
        // Set even after an exception, so a poller never waits for a walk that has already
        // stopped.
        mDone = true;
    }

    protected boolean cancelled() {
        return isCancel;
    }

    protected void walk() throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails").listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.getName().startsWith(".thumbdata")) {
                continue;
            }
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                // Records have a fixed size, so the offsets run 0, 10000, 20000 and so on.
                // recordLength returns 0 for unfilled or truncated records, which are skipped.
                // Cancellation is checked before each record.
                for (long pos = 0; !cancelled() && pos < r.length(); pos += MiniThumbFile.BYTES_PER_MINTHUMB) {
                    int length = MiniThumbFile.recordLength(r, pos);
                    if (length > 0) {
                        add(new JSONObject().put("path", f.getAbsolutePath()).put("offset", pos).put("length", length));
                    }
                }
            }
        }
    }

    protected synchronized void add(JSONObject item) {
        mFound.put(item);
    }

    /**
     * @return JSON of what was found since the last call, and whether the walk is done
     */
    public synchronized String getObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("items", mFound);
            ret.put("done", mDone);
        } catch (Exception e) {
            Log.e("FoneGo", "Exception: " + e.toString());
        }
        // A fresh array replaces the one just returned, so each item is reported once. Because
        // this swap and add share the same lock, no item is lost between them.
        mFound = new JSONArray();
        return ret.toString();
    }
}
