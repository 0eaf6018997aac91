package com.weltator.fonego;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Videos in MediaStore, as Image does for pictures.
 */
public class Video {
    public static String handleRequest(Uri uri) {
        return Image.handleRequest(uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
    }
}
