/*
 * Handles request URIs whose host names an operation on the device's external audio media store,
 * and returns a string reply. handleRequest dispatches on the host. The two query operations turn
 * empty cols, where and order values into null and hand them to Query. The other operations scan a
 * file in as audio, create a playlist, append an audio item to a playlist, or wipe every audio
 * row, playlist and audio file. Replies are ids, "ok", or markers such as "none", "error" and
 * "failed", and unknown hosts are logged and get an empty string. Every operation works through
 * the content resolver and context held statically by FoneService.
 */
package com.weltator.fonego;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Audio
{
	public static String
	handleRequest(Uri uri)
	{
		// The URI host selects the operation, and every other input comes from a query parameter
		// that is null when absent.
		String method = uri.getHost();
		String access_uri = uri.getQueryParameter("uri");
		String columns = uri.getQueryParameter("cols");
		String where = uri.getQueryParameter("where");
		String order = uri.getQueryParameter("order");
			
		if (method.equals("raw_query")) {
			// Without a non-empty cols parameter neither query branch runs, and the method falls
			// through to return an empty string.
			if (columns != null && columns.length() > 0) {
				String[] cols_array = columns.split(",");
				// Only the first element is checked, so cols "*" or "*,title" both become a null
				// projection, while "title,_id" stays the two-element array ["title","_id"].
				if (cols_array.length == 0 || cols_array[0].length() == 0 || cols_array[0].equals("*"))
					cols_array = null;
				// Empty where and order values are passed on as null rather than as empty strings.
				if (where == null || where.length() == 0)
					where = null;
				if (order == null || order.length() == 0)
					order = null;
					
				return Query.rawQuery(access_uri, cols_array, where, order).toString();
			}
		}
		else if (method.equals("blob_query")) {
			if (columns != null && columns.length() > 0) {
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
		}
		else if (method.equals("insert")) {
			// Scans the file named by the path parameter as audio and replies with its new media
			// id, or "none".
			return insertAudio(uri, "audio/*");
		}
		else if (method.equals("addpl")) {
			return addPlaylist(uri);
		}
		else if (method.equals("move")) {
			return move2Playlist(uri);
		}
		else if (method.equals("clear")) {
			return clear(uri);
		} else {
            Log.e("FoneGo", "Invalid query: " + method);
        }

		return "";
	}

	private static String
	clear(Uri uri) {
		// Stays "error" unless every step below completes, because any exception skips the
		// assignment to "ok".
		String result = "error";
		String path;
		try {
			// File paths are collected before the rows are deleted, because the DATA column cannot
			// be read back once the media rows are gone.
			ArrayList<String> audioPaths = new ArrayList<String>();
			String[] proj = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
			Cursor mCur = FoneService.CONTENT_RESOLVER.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			
			if (mCur != null) {
				if (mCur.moveToFirst()) {
					// moveToFirst has succeeded here, so bounding the loop by getCount visits each
					// row exactly once.
					for (int j = 0; j < mCur.getCount(); j++) {
						path = mCur.getString(mCur.getColumnIndex(MediaStore.Audio.Media.DATA));
						audioPaths.add(path);
						mCur.moveToNext();
					}
				}
				mCur.close();
			}else{
				Log.d("FoneGo","No Audios");
			}
				
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// A delete with no selection removes every row of the external audio table.
			ops.add(ContentProviderOperation.newDelete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).build());
			FoneService.CONTENT_RESOLVER.applyBatch("media", ops);
			
			// ops still holds the media delete, so this second batch runs it again and then
			// deletes every playlist.
			ops.add(ContentProviderOperation.newDelete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI).build());
			FoneService.CONTENT_RESOLVER.applyBatch("media", ops);
			
			// Files are removed from storage only after their database rows, and the boolean
			// returned by File.delete is not checked.
			for (int i = 0; i < audioPaths.size(); i++) {
				new File(audioPaths.get(i)).delete();
			}
			result = "ok";
		} catch(Exception e) {
			Log.e("FoneGo", "Exception while clearing audios: " + e.getMessage());
		}
		
		return result;
	}
	
	private static String insertCopiedAudio() {
		String dstPath = "/storage/sdcard0/temp/mq.mp3";
		
		String destination = Misc.copyFile(dstPath, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
		if (destination.length() > 0) {
			try {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newInsert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
					.withValue(MediaStore.Audio.Media.TITLE, "mian")
					.withValue(MediaStore.Audio.Media.DATA, destination).build());
					FoneService.CONTENT_RESOLVER.applyBatch("media", ops);
				
			} catch(Exception e) {
				Log.e("FoneGo", "Exception while insert an audio file: " + e.getMessage());
			}
		}
		return "none";
	}
	
	static String insertAudio(Uri uri, String mime)
	{		
		try {
			String filePath = uri.getQueryParameter("path");
			// The helper is started on the path with the given MIME type, and the content Uri it
			// returns yields the id; a null or empty Uri gives "none".
			ScanHelper sh = new ScanHelper(FoneService.mContext);
			sh.start(filePath, mime);
			Uri content = sh.wait4Result();
			if (content != null && content.toString().length() > 0) {	
				Log.e("FoneGo","scanner audio completed. path:" + content.toString());
				// parseId reads the trailing numeric segment, so a Uri ending in /audio/media/42
				// replies "42".
				return String.valueOf(ContentUris.parseId(content));
			} else {
				Log.e("FoneGo","scanner audio completed. But URI is empty");
			}
				
		} catch (Exception e ) {
			Log.e("FoneGo", "Exception while scan audio file:" + e.toString());
			e.printStackTrace();
		}
			
		return "none";
	}

	public static String
	addPlaylist(Uri uri)
	{
		String playlist = uri.getQueryParameter("name");

		if (playlist != null && playlist.length() > 0) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, playlist);
			// Playlist dates are stored in seconds, hence the division of the millisecond clock by
			// 1000.
			values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);

	    	Uri contentUri = FoneService.CONTENT_RESOLVER.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					values);
			if (contentUri != null) {
				Log.d("FoneGo", "Insert a playlist: " + contentUri.toString());
				return String.valueOf(ContentUris.parseId(contentUri));
			} else { // Should get the content uri.
				// When insert returns no Uri, the first existing playlist whose NAME equals the
				// requested name supplies the id instead.
				String []proj = new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

				Cursor mCur = FoneService.CONTENT_RESOLVER.query(
							MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, null, null, null);
				if (mCur != null) {
					if (mCur.moveToFirst()) {
						for (int j = 0; j < mCur.getCount(); j++) {
							if (playlist.equals(mCur.getString(mCur.getColumnIndex(MediaStore.Audio.Playlists.NAME)))) {
								Log.d("FoneGo", "Got the playlist");
								String id = String.valueOf(mCur.getInt(mCur.getColumnIndex(Playlists._ID)));
								// The cursor is closed before the early return so it is not left
								// open.
								mCur.close();
								return id;
							}
							mCur.moveToNext();
						}
					}
					mCur.close();
				}else{
					Log.d("FoneGo","No playlist");
				}
			}
			Log.d("FoneGo", "No uri and not found the playlist");
		} else {
			Log.e("FoneGo", "empty name");
		}
		
		return "none";
	}
	
	public static String
	move2Playlist(Uri uri) {
		// Used as-is for an empty playlist, and otherwise replaced by one past the current highest
		// order.
		int playOrder = 1;

		// Parsing sits outside the try, so a missing or non-numeric aid or pid throws
		// NumberFormatException to the caller instead of returning "failed".
		long audioId = Integer.parseInt(uri.getQueryParameter("aid"));
		long playlistId = Integer.parseInt(uri.getQueryParameter("pid"));
	
		String projection[] = {Playlists.Members.PLAY_ORDER}; 
	
		try {
			Uri targetUri = Playlists.Members.getContentUri("external", playlistId);
			// Sorting PLAY_ORDER descending puts the largest value in the first row, so only that
			// row is read; with orders 1 to 4 present, the new member gets 5.
			Cursor c = FoneService.CONTENT_RESOLVER.query(targetUri, projection, null, null, Playlists.Members.PLAY_ORDER +" DESC ");
	
			if (c != null)  {
				if (c.moveToFirst()) {
					Log.e("FoneGo", "got some audios");
					int lastOrder = c.getInt(c.getColumnIndex(projection[0]));
					playOrder = lastOrder + 1;
				}
				c.close();
			}
			
			Log.e("FoneGo", "playOrder: "  + playOrder);
			ContentValues values = new ContentValues();
			values.put(Playlists.Members.AUDIO_ID, audioId);
			values.put(Playlists.Members.PLAY_ORDER, playOrder);
			FoneService.CONTENT_RESOLVER.insert(targetUri, values);
			// The Uri returned by insert is not checked, so "ok" only means that no exception was
			// thrown.
			return "ok";
		} catch(Exception e) {
			Log.e("FoneGo", "Exception while add audio to playlist:" + e.toString());
	    }
		return "failed";
	}
}
