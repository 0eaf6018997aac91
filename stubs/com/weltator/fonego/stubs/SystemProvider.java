/*
 * Serves the contacts, call log, SMS, MMS and media authorities from one in-memory SQLite
 * database: Target maps each uri to a table and selection, and query, insert and update add
 * missing columns first.
 */
package com.weltator.fonego.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's system providers (contacts, call log, SMS, MMS, media), which Robolectric
 * has not: one SQLite database, a table per authority and path, columns as they are inserted.
 * A number at the end of a uri selects that _id; a number inside a path (playlists/5/members) is the
 * column named after the segment before it (playlist_id). Media's call("scan_file", path) files the
 * path under audio, images or video by its name, as MediaScannerConnection asks it to.
 */
public class SystemProvider extends ContentProvider {
    public static final String[] AUTHORITIES = {"com.android.contacts", "call_log", "sms", "mms", "media"};
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Registers one provider for every authority of AUTHORITIES. */
    public static SystemProvider install() {
        SystemProvider provider = new SystemProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = TextUtils.join(";", AUTHORITIES);
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        for (String authority : AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table of a uri, and the selection that its numbers make. */
    private class Target {
        String table;
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final ContentValues keys = new ContentValues();

        /**
         * The real contacts provider joins raw contacts into contacts, but here each path is its
         * own table, so a raw_contacts insert never appears under contacts.
         */
        Target(Uri uri) {
            StringBuilder name = new StringBuilder(uri.getAuthority().replace('.', '_'));
            List<String> segments = uri.getPathSegments();
            for (int i = 0; i < segments.size(); i++) {
                String s = segments.get(i);
                if (TextUtils.isDigitsOnly(s) && !s.isEmpty()) {
                    String column = i == segments.size() - 1 ? "_id" : singular(segments.get(i - 1)) + "_id";
                    where.add('"' + column + "\"=?");
                    args.add(s);
                    keys.put(column, Long.parseLong(s));
                } else {
                    name.append('_').append(s.replaceAll("\\W", "_"));
                }
            }
            table = name.toString();
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }

        String selection(String selection) {
            List<String> all = new ArrayList<>(where);
            if (!TextUtils.isEmpty(selection)) {
                all.add("(" + selection + ")");
            }
            return all.isEmpty() ? null : TextUtils.join(" AND ", all);
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(java.util.Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }

        /** Adds the columns that the table lacks, typed as their values. */
        void columns(ContentValues values) {
            // The real providers have fixed tables and fail on unknown columns, but here any
            // column a caller names is created.
            List<String> have = new ArrayList<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) {
                    have.add(c.getString(1));
                }
            }
            for (String n : values.keySet()) {
                if (n.matches("\\w+") && !have.contains(n)) {
                    Object v = values.get(n);
                    String type = v instanceof String ? "TEXT" : v instanceof byte[] ? "BLOB"
                            : v instanceof Float || v instanceof Double ? "REAL" : v == null ? "" : "INTEGER";
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + n + "\" " + type);
                    have.add(n);
                }
            }
        }
    }

    private static String singular(String segment) {
        return segment.endsWith("s") ? segment.substring(0, segment.length() - 1) : segment;
    }

    /**
     * No permission is checked, while the real contacts, call log and SMS providers throw a
     * SecurityException without it.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = new Target(uri);
        ContentValues names = new ContentValues();
        for (String column : projection == null ? new String[0] : projection) {
            names.putNull(column);
        }
        t.columns(names);
        return db.query(t.table, projection, t.selection(selection), t.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri);
        ContentValues row = new ContentValues(values);
        row.putAll(t.keys);
        t.columns(row);
        // Nothing here calls notifyChange, so ContentObservers never hear of changes, unlike the
        // real providers.
        long id = db.insert(t.table, "_id", row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        t.columns(values);
        return db.update(t.table, values, t.selection(selection), t.args(selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        return db.delete(t.table, t.selection(selection), t.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real providers give a MIME type for the uris they know.
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        File file = new File(arg);
        String kind = file.getName().matches("(?i).*\\.(mp3|m4a|aac|ogg|wav|flac|amr)") ? "audio"
                : file.getName().matches("(?i).*\\.(mp4|3gp|mkv|webm|avi)") ? "video" : "images";
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put("_size", file.length());
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(Uri.parse("content://media/external/" + kind + "/media"), values));
        return out;
    }

    /** MMS parts (their _data file) and contacts' display photos (their photo data row). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        File file;
        if ("mms".equals(uri.getAuthority())) {
            try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!c.moveToFirst() || c.getString(0) == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                file = new File(c.getString(0));
            }
        } else if (s.size() == 3 && "display_photo".equals(s.get(2))) {
            try (Cursor c = query(Uri.parse("content://com.android.contacts/data"), new String[] {"data15"},
                    "raw_contact_id=? AND mimetype=?", new String[] {s.get(1), "vnd.android.cursor.item/photo"}, null)) {
                if (!c.moveToFirst() || c.getBlob(0) == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                try {
                    file = File.createTempFile("photo", ".jpg");
                    file.deleteOnExit();
                    try (FileOutputStream os = new FileOutputStream(file)) {
                        os.write(c.getBlob(0));
                    }
                } catch (java.io.IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
