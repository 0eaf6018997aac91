/*
 * Answers the "device_info" request with one JSON object. It holds the model and Android release,
 * the screen size from AppStart, the battery state from BatteryReceiver, and the path, total and
 * free space of external storage. Any other host gets an empty string. copyFile copies a file into
 * a folder under its own name.
 */
package com.weltator.fonego;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Misc {
    public static String handleRequest(Uri uri) {
        String method = uri.getHost();
        if (!"device_info".equals(method)) {
            Log.e("FoneGo", "Misc Invalid query: " + method);
            return "";
        }
        JSONObject info = new JSONObject();
        // If a put throws partway, the fields added so far are still serialized and returned.
        try {
            File storage = Environment.getExternalStorageDirectory();
            info.put("model", Build.MODEL);
            info.put("release", Build.VERSION.RELEASE);
            info.put("width", AppStart.nScreenWidth);
            info.put("height", AppStart.nScreenHeight);
            info.put("inch", AppStart.fScreenInch);
            // These are whatever BatteryReceiver last stored: 0 and false until a battery
            // broadcast has arrived.
            info.put("battery", BatteryReceiver.level);
            info.put("charging", BatteryReceiver.charging);
            info.put("storage", storage.getAbsolutePath());
            info.put("total", storage.getTotalSpace());
            info.put("free", storage.getFreeSpace());
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while getting device info: " + e.toString());
        }
        return info.toString();
    }

    /**
     * Copies a file into a folder.
     * @return the new path, "" when it fails
     */
    public static String copyFile(String path, String folder) {
        // The copy keeps the source's file name, so a file of that name already in the folder is
        // truncated and overwritten.
        File target = new File(folder, new File(path).getName());
        try (InputStream is = new FileInputStream(path); OutputStream os = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int length;
            // Copies in 64 KiB chunks until read returns -1 at the end of the file. Both streams
            // are closed by try-with-resources, even on failure.
            while ((length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while copying " + path + ": " + e.toString());
            return "";
        }
    }
}
