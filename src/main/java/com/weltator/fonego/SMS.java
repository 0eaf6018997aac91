/*
 * Serves SMS commands carried in a URI: the host names the command, and query parameters carry the
 * target URI, columns, filter and sort order. Query commands delegate to Query and return JSON;
 * insert, clear and the default-app commands return a plain value prefixed with raw:. From Android
 * 4.4 on, inserting and clearing require this app to be the default SMS app. set_default_app
 * blocks until FoneService reports the outcome of the switch prompt.
 */
package com.weltator.fonego;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class SMS {
    public static String handleRequest(Uri uri) {
        String ret = "";
        String cmd = uri.getHost();
        String targetUri = uri.getQueryParameter("uri");
        String cols = uri.getQueryParameter("cols");
        if (cols == null) cols = ""; // all columns
        String where = uri.getQueryParameter("where");
        String order = uri.getQueryParameter("order");

        switch (cmd) {
            case "raw_query":
                String[] projection = cols.split(",");
                // An empty cols splits to one empty string, so that case and a leading * both pass
                // a null projection and every column comes back; empty where or order also become
                // null. Example: cols=address,body queries just those two columns.
                ret = Query.rawQuery(targetUri, projection.length == 0 || projection[0].length() == 0 || projection[0].equals("*") ? null : projection, where == null || where.length() == 0 ? null : where, order == null || order.length() == 0 ? null : order).toString();
                break;
            case "blob_query":
                String[] blobProjection = cols.split(",");
                String blobCols = uri.getQueryParameter("blobs");
                ret = Query.blobQuery(targetUri, blobProjection.length == 0 || blobProjection[0].length() == 0 || blobProjection[0].equals("*") ? null : blobProjection, where == null || where.length() == 0 ? null : where, order == null || order.length() == 0 ? null : order, blobCols);
                break;
            case "insert":
                // These commands give plain text, marked by the raw: prefix, unlike the JSON of
                // the query commands.
                ret = "raw:" + insertSMS(uri);
                break;
            case "get_default_app":
                ret = "raw:" + getDefaultSMSApp();
                break;
            case "set_default_app":
                ret = "raw:" + setDefaultSMSApp(uri);
                break;
            case "clear":
                ret = "raw:" + deleteSMS(uri);
                break;
            default:
                Log.e("FoneGo", "SMS Invalid query: " + cmd);
                break;
        }
        return ret;
    }

    /**
     * Below Android 4.4 this API is absent, so the empty string is returned.
     */
    private static String getDefaultSMSApp() {
        String packagename = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            packagename = Telephony.Sms.getDefaultSmsPackage(FoneService.mContext);
            Log.d("FoneGo", "getDefaultSMSApp : packagename : " + packagename);
        } else {
            Log.d("FoneGo", "getDefaultSMSApp : Android version less than 19");
        }
        return packagename;
    }



    private static String insertSMS(Uri uri) {
        String smsDetail;
        SmsData smsInfo;
        String result = "failed";
        String packageName = FoneService.mContext.getPackageName();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // From Android 4.4 only the default SMS app may write to the SMS provider, so the
            // insert is refused early with not default.
            if (!isDefaultSMSApp(packageName)) {
                Log.d("FoneGo", "FoneGo not default SMS　App");
                result = "not default";
                return result;
            }
        }
        int ret = 0;

        smsDetail = uri.getQueryParameter("detail");
        Log.v("FoneGo", "sms detail: " + smsDetail);
        JsonParser jsonP = new JsonParser();
        // detail must be a JSON array of objects that Gson maps onto SmsData; a malformed value
        // throws out of this method instead of giving failed.
        JsonArray jsonA = jsonP.parse(smsDetail).getAsJsonArray();
        for (JsonElement element : jsonA) {
            smsInfo = new Gson().fromJson(element, SmsData.class);
            // Counts only rows the provider accepted; for example, three messages where one insert
            // returns no URI gives 2.
            long id = restoreSMS(smsInfo);
            if (id > 0) {
                ret++;
            }
        }
        Log.d("FoneGo", "Call SMS count : " + ret);
        result = String.valueOf(ret);

        return result;
    }

    private static boolean isDefaultSMSApp(String packageName) {
        boolean isDefault = false;
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(FoneService.mContext);
        if (defaultPackage != null && defaultPackage.equals(packageName)) {
            isDefault = true;
        }

        return isDefault;
    }

    /**
     * Copies the SmsData fields into sms columns, converting both dates with
     * FoneService.String2long. Returns the new row id parsed from the returned URI, or -1 when the
     * provider returns none.
     */
    private static long restoreSMS(SmsData smsInfo) {
        Log.d("FoneGo", "restoreSMS: " + smsInfo.toString());
        Log.d("FoneGo", "Ready to insert a sms");
        Uri message = Uri.parse("content://sms");
        ContentValues values = new ContentValues();
        values.put("address", smsInfo.getAddress());
        values.put("date", FoneService.String2long(smsInfo.getDate()));
        values.put("date_sent", FoneService.String2long(smsInfo.getDate_sent()));
        values.put("read", smsInfo.getRead());
        values.put("type", smsInfo.getType());
        values.put("body", smsInfo.getBody());
        values.put("service_center", smsInfo.getService_center());
        values.put("subject", smsInfo.getSubject());


        Uri uri = FoneService.CONTENT_RESOLVER.insert(message, values);
        Log.e("FoneGo", "After inserting a sms: " + uri);
        long ret_id = -1;
        if (uri != null) {
            ret_id = ContentUris.parseId(uri);
        }
        return ret_id;
    }

    private static String setDefaultSMSApp(Uri uri) {
        String result = "failed";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String packagename = uri.getQueryParameter("packagename");
            // When the package is not yet default, the switch prompt starts and this thread polls
            // every 500 ms until FoneService clears smsResultPending. smsResult is preset to
            // failed so that an unchanged value can be checked against the real default app.
            if (!isDefaultSMSApp(packagename)) {
                FoneService.startSmsDefaultActivity(packagename);
                FoneService.smsResult = "failed";
                FoneService.smsResultPending = true;
                while (FoneService.smsResultPending) {
                    SystemClock.sleep(500);
                }
                Log.e("FoneGO", "sleep end");
                // Still failed but the package is now default means the switch happened anyway, so
                // ok is reported; otherwise whatever FoneService stored is returned.
                if ("failed".equals(FoneService.smsResult) && isDefaultSMSApp(packagename)) {
                    result = "ok";
                } else {
                    result = FoneService.smsResult;
                }

            } else {
                result = "ok";
            }
        } else {
            // Before Android 4.4 there is no default app to switch, so the request counts as done.
            Log.d("FoneGo", "setDefaultSMSApp : Android version less than 19");
            result = "ok";
        }
        return result;
    }

    private static String deleteSMS(Uri uri) {
        String id;
        String packageName = FoneService.mContext.getPackageName();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (!isDefaultSMSApp(packageName)) {
                Log.d("FoneGo", "FoneGo not default SMS　App");
                return "not default";
            }
        }
        int count = 0;
        id = uri.getQueryParameter("id");
        if (id != null && id.length() > 0) {
            // Deleting selected ids is not supported
        } else {
            Uri smsUri = Uri.parse("content://sms");
            count = FoneService.CONTENT_RESOLVER.delete(smsUri, null, null);
        }

        return String.valueOf(count);
    }
}
