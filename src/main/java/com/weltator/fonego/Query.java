/*
 * Runs a content-provider query through FoneService.CONTENT_RESOLVER and packs the cursor into
 * JSON: a cols array of column names and a rows array of per-row value arrays. rawQuery reads
 * values as strings and can page through the rows. blobQuery reads every row, turns listed blob
 * columns into Base64 text and returns the JSON as a string. Both record an exception message
 * under the key exception and close the cursor in finally.
 */
package com.weltator.fonego;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {
    public static JSONObject rawQuery(String uri,
                                      String[] projection, String selection, String sortOrder) {
        // from 0 and cnt 0 mean start at the first row with no limit.
        return rawQuery(uri, projection, selection, sortOrder, 0, 0);
    }

    public static JSONObject rawQuery(String uri,
                                      String[] projection, String selection, String sortOrder, int from, int cnt) {
        JSONObject retval = new JSONObject();
        Cursor cursor = null;
        try {
            // Selection arguments are always null, so any values must be written into selection
            // itself.
            cursor = FoneService.CONTENT_RESOLVER.query(Uri.parse(uri), projection, selection, null, sortOrder);
            if (cursor != null && !cursor.isClosed()) {
                if (projection == null) {
                    // With no projection the cursor's own column list is used, so cols names the
                    // values in each row.
                    projection = cursor.getColumnNames();
                }
                JSONArray cols = new JSONArray();
                for (String c: projection) {
                    cols.put(c);
                }
                // If from is at or past the row count, neither cols nor rows is written and the
                // result is an empty object. Example: from 10, cnt 5 on 12 rows reads rows 10 and
                // 11, then moveToNext fails and the loop stops with two rows.
                if (cursor.getCount() > from && cursor.moveToPosition(from)) {
                    JSONArray rows = new JSONArray();
                    do {
                        JSONArray row = new JSONArray();
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        for (String col: projection) {
                            row.put(values.getAsString(col));
                        }
                        rows.put(row);
                    } while ((cnt <= 0 || rows.length() < cnt) && cursor.moveToNext());
                    retval.put("cols", cols);
                    retval.put("rows", rows);
                }
            }
        } catch (Exception e) {
            Log.e("FoneGo", "Got exception: " + e.getMessage());
            try {
                retval.put("exception", e.getMessage());
            } catch (Exception e2) {
                Log.e("FoneGo", "Got json exception: " + e2.getMessage());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return retval;
    }

    public static String blobQuery(String uri,
                                      String[] projection, String selection, String sortOrder, String blobCols) {
        JSONObject retval = new JSONObject();
        Cursor cursor = null;
        try {
            cursor = FoneService.CONTENT_RESOLVER.query(Uri.parse(uri), projection, selection, null, sortOrder);
            if (cursor != null && !cursor.isClosed()) {
                if (projection == null) {
                    projection = cursor.getColumnNames();
                }
                JSONArray cols = new JSONArray();
                for (String c: projection) {
                    cols.put(c);
                }
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONArray rows = new JSONArray();
                    do {
                        JSONArray row = new JSONArray();
                        // Values are read by column index, so cursor column i must match
                        // projection[i].
                        for (int i = 0; i < projection.length; i++) {
                            if (cursor.isNull(i)) {
                                row.put("");
                            } else if (blobCols.contains("," + projection[i] + ",")) {
                                byte[] blob = cursor.getBlob(i);
                                // DEFAULT mode adds line breaks to longer output.
                                row.put(Base64.encodeToString(blob, Base64.DEFAULT));
                            } else {
                                row.put(cursor.getString(i));
                            }
                        }
                        rows.put(row);
                    } while (cursor.moveToNext());
                    retval.put("cols", cols);
                    retval.put("rows", rows);
                }
            }
        } catch (Exception e) {
            Log.e("FoneGo", "Got exception: " + e.getMessage());
            try {
                retval.put("exception", e.getMessage());
            } catch (Exception e2) {
                Log.e("FoneGo", "Got json exception: " + e2.getMessage());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return retval.toString();
    }

}
