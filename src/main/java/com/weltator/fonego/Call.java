/*
 * Serves request URIs aimed at the call log and chooses the operation from the URI host. The query
 * hosts normalize cols, where and order and delegate to Query. insert decodes a JSON array of
 * entries into CallData objects and adds each one as a call log row, and clear deletes rows.
 * Replies to insert and clear carry a "raw:" prefix followed by a count or a marker, and unknown
 * hosts are logged and get an empty string.
 */
package com.weltator.fonego;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Call
{
	public static String
	handleRequest(Uri uri)
	{
		String method = uri.getHost();
		String access_uri = uri.getQueryParameter("uri");
		String columns = uri.getQueryParameter("cols");
		if (columns == null) columns = ""; // all columns
		String where = uri.getQueryParameter("where");
		String order = uri.getQueryParameter("order");
			
		switch (method) {
		case "raw_query": {
			// A missing cols value has become "", which splits to [""], and that empty first
			// element turns the projection into null.
			String[] cols_array = columns.split(",");
			if (cols_array.length == 0 || cols_array[0].length() == 0 || cols_array[0].equals("*"))
				cols_array = null;
			if (where == null || where.length() == 0)
				where = null;
			if (order == null || order.length() == 0)
				order = null;
				
			return Query.rawQuery(access_uri, cols_array, where, order).toString();
		}
		case "blob_query": {
			String[] cols_array = columns.split(",");
			String blobs = uri.getQueryParameter("blobs");

			if (cols_array.length == 0 || cols_array[0].length() == 0 || cols_array[0].equals("*"))
				cols_array = null;
			if (where == null || where.length() == 0)
				where = null;
			if (order == null || order.length() == 0)
				order = null;

			return Query.blobQuery(access_uri, cols_array, where, order, blobs);
		}
		case "insert":
			Log.e("fonego", "detail " +uri.getQueryParameter("detail"));
			// The reply is the number of rows actually inserted, for example "raw:2" when two of
			// three entries succeed.
			return "raw:" + insertCallLog(uri);
		case "clear":
			return "raw:" + deleteCall(uri);
		default:
			Log.e("FoneGo", "Call Invalid query: " + method);
		}

		return "";
	}

	private static String  
	insertCallLog(Uri uri) {
		String json = uri.getQueryParameter("detail");
		Log.d("Fonego","detail: " + json);
		// detail must hold a JSON array, and Gson binds each element to a CallData object.
		JsonArray arr = new JsonParser().parse(json).getAsJsonArray();
		int count = 0 ;
		for (final JsonElement elem: arr) {
			// Only entries that produced a positive row id are counted, so skipped voicemail
			// entries and failed inserts are not.
			if (addCallLog(new Gson().fromJson(elem, CallData.class))>0) ++count;
		}
		Log.d("FoneGo", "Call insert count : " + count);
		return  String.valueOf(count); 
	}

	//Add the call
	private static long addCallLog(CallData cd) {
		if ( cd.getType() == Calls.VOICEMAIL_TYPE) return -1; //Don't accept the voicemail type
		Log.d("FoneGo", "Ready to insert a calllog");

		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, cd.getNumber());
		// The date arrives as a string and FoneService.String2long converts it to a long before it
		// is stored.
		values.put(Calls.DATE, FoneService.String2long(cd.getDate()));
		values.put(Calls.DURATION, cd.getDuration());
		values.put(Calls.TYPE, cd.getType());
		values.put(Calls.NEW, cd.getNEW());  //0: read, 1: unread
		Uri uri=FoneService.mContext.getContentResolver().insert(Calls.CONTENT_URI, values);

		Log.e("FoneGo","After inserting a call_log: "+uri);
		// A null Uri from insert is reported as -1, which insertCallLog treats as not inserted.
		return uri == null ? -1:ContentUris.parseId(uri);
	}

	//Delete the call
	public static String
	deleteCall(Uri uri) {
		String id = uri.getQueryParameter("id");
		// A non-empty id parameter makes the method reply "failed" without deleting anything; the
		// delete runs only when id is absent or empty.
		if (id != null && id.length() > 0) {
			return "failed";
		}
		// With no selection, every call log row is deleted, and the reply is the number of rows
		// removed.
		return String.valueOf(FoneService.CONTENT_RESOLVER.delete(Calls.CONTENT_URI, null, null));
	}

}
