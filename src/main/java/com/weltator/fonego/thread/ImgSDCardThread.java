/*
 * Reuses ImgThumbThread's run, collection and polling, but overrides walk to recurse through all
 * of external storage. It records image files by name, with a cancel flag of its own.
 */
package com.weltator.fonego.thread;

import android.os.Environment;

import com.weltator.fonego.FileResUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Walks the external storage tree and collects the image files (path, size).
 */
public class ImgSDCardThread extends ImgThumbThread {
    public volatile boolean isSDCancel;
    public volatile boolean isSDRunning;

    @Override
    protected boolean cancelled() {
        return isSDCancel;
    }

    @Override
    protected void walk() throws Exception {
        walk(Environment.getExternalStorageDirectory());
    }

    private void walk(File dir) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null for unreadable directories or on I/O errors, and such directories
        // are skipped.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (cancelled()) {
                return;
            }
            if (f.isDirectory()) {
                walk(f);
            } else if (FileResUtil.isJpgFile(f.getName(), false)) {
                add(new JSONObject().put("path", f.getAbsolutePath()).put("size", f.length()));
            }
        }
    }

    public String getSDObject() {
        return getObject();
    }
}
