/*
 * Dispatches image requests by the URI's host. Queries and inserts go to Audio's handlers with the
 * given MIME type. clear deletes every row of the given media table and the files those rows point
 * to. Video reuses the three-argument form with its own table and MIME type.
 */
package com.weltator.fonego;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Images in MediaStore, as Audio does for music, without playlists.
 */
public class Image {
    public static String handleRequest(Uri uri) {
        return handleRequest(uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }

    static String handleRequest(Uri uri, Uri media, String mime) {
        String method = uri.getHost();
        // Unknown hosts are logged and answered with an empty string.
        switch (method) {
            case "raw_query":
            case "blob_query":
                return Audio.handleRequest(uri);
            case "insert":
                return Audio.insertAudio(uri, mime);
            case "clear":
                return clear(media);
            default:
                Log.e("FoneGo", "Invalid query: " + method);
        }
        return "";
    }

    /**
     * Deletes every item of the media table and its file.
     */
    private static String clear(Uri media) {
        try {
            ArrayList<String> paths = new ArrayList<String>();
            // The DATA paths must be read before the delete, because once the rows are gone
            // nothing tells which files to remove.
            Cursor c = FoneService.CONTENT_RESOLVER.query(media, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    paths.add(c.getString(0));
                }
                c.close();
            }
            FoneService.CONTENT_RESOLVER.delete(media, null, null);
            for (String path : paths) {
                // Rows without a path are skipped, and a file that cannot be deleted is left in
                // place without an error.
                if (path != null) {
                    new File(path).delete();
                }
            }
            return "ok";
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while clearing " + media + ": " + e.getMessage());
        }
        // Any exception yields "error", even if some rows or files were already removed.
        return "error";
    }
}
