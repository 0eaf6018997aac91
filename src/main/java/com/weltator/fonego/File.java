/*
 * Parses a raw_query request URI and runs it through Query.rawQuery, returning the result as a
 * string. Query parameters supply the content uri, the columns, the where clause, the order and
 * the paging values. Empty values are turned into null before the call.
 */
package com.weltator.fonego;

import android.net.Uri;
import android.util.Log;

public class File {

    /**
     * Runs a raw query described by the request uri.
     * @return JSON String, or an empty string for an unknown request
     */
    public static String handleRequest(Uri uri) {
        String ret = "";
        String authority = uri.getHost();
        String uri_base = uri.getQueryParameter("uri");
        String cols = uri.getQueryParameter("cols");
        String[] projection = (cols == null ? "" : cols).split(","); // no cols: all columns
        String selection = uri.getQueryParameter("where");
        String order = uri.getQueryParameter("order");

        if (authority == null) {
            Log.e("FoneGo", "Invalid query: " + authority);
            return ret;
        }
        // Any other host is logged and gives the empty string.
        if (authority.equals("raw_query")) {
            // Both offset and limit are parsed without a default, so each must be present and
            // numeric.
            int offset = Integer.parseInt(uri.getQueryParameter("offset"));
            int limit = Integer.parseInt(uri.getQueryParameter("limit"));

            // When cols is absent, "".split(",") yields one empty element rather than an empty
            // array, so the length-zero test on the first element catches it; "*" is also treated
            // as no projection.
            if (projection.length == 0 || projection[0].length() == 0)
                projection = null;
            if (projection != null && projection[0].equals("*"))
                projection = null;

            if (selection == null || selection.length() == 0)
                selection = null;
            if (order == null || order.length() == 0)
                order = null;
            ret = Query.rawQuery(uri_base, projection, selection, order, offset, limit).toString();
        } else {
            Log.e("FoneGo", "Invalid query: " + authority);
        }
        return ret;
    }


}
