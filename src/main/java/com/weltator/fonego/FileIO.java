/*
 * Serves file-system requests for a connected peer over byte streams and request URIs. Streaming
 * calls (simpleRequest, mmsPartRead, dread, writeFile) write directly to the caller's
 * OutputStream, using either decimal-plus-newline or 12-character length headers. Each ends with a
 * zero-length marker or a result string. handleRequest dispatches URI-based commands. Its open and
 * contact_photo commands put a stream into the shared handle map, where read consumes it in Base64
 * slices and close removes it. It also starts, stops and polls two image-enumeration threads held
 * in static fields.
 */
package com.weltator.fonego;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.weltator.fonego.thread.ImgSDCardThread;
import com.weltator.fonego.thread.ImgThumbThread;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class FileIO {
    /**
     * Open input streams keyed by the numeric handle given to open or contact_photo. The entry
     * stays until close is called with the same key.
     */
    private static Map<Long, FileInputStream> mFiles = new ArrayMap<>();
    /**
     * Replaced on every thumbnail request with the instance for the version and suffix taken from
     * the file name.
     */
    private static MiniThumbFile miniThumbFile;

    /**
     * Reads bytes and sends them in length-prefixed chunks, terminated by "0\n".
     * @param fn File name to read, a thumbnail request ("path:offset:length") or a Zip entry ("Zip:zipfile:entry")
     * @param os OutputStream to send the data to
     */
    public static void simpleRequest(String fn, OutputStream os) {
        InputStream is = null;
        ZipFile zipFile = null;
        // Thumbnail form is "path:offset:length". The offset is passed to MiniThumbFile, while
        // length is echoed as the chunk header.
        if (fn.contains(".thumbdata") && fn.contains(":")) {
            String[] thumb = fn.split(":");
            String path = thumb[0];
            long offset = Long.parseLong(thumb[1]);
            int length = Integer.parseInt(thumb[2]);
            byte[] thumbData = new byte[0];
            File file = new File(path);
            // The name must start with ".thumbdata" (10 characters) and have at least one more
            // character. For ".thumbdata3abc", version is "3" and suffix is "abc".
            if (file.exists() && file.isFile() && file.getName().startsWith(".thumbdata") && file.getName().length() >= 11 && file.length() > 0) {
                String version = file.getName().substring(10,11);
                String suffix = file.getName().substring(11);
                if (isNumber(version)) {
                    miniThumbFile = MiniThumbFile.instance(Integer.parseInt(version), suffix);
                    thumbData = miniThumbFile.getMiniThumbFromFile(offset);
                }
            }
            try {
                // The header carries the requested length, not thumbData.length. When no data was
                // found, only the "0\n" terminator below is sent.
                if (thumbData != null && thumbData.length > 0) {
                    os.write((length + "\n").getBytes());
                    os.write(thumbData);
                    os.flush();
                }
            } catch (IOException e) {
                Log.e("FoneGo", "IOException: " + e.toString());
            } catch (Exception e) {
                Log.e("FoneGo", "Exception: " + e.toString());
            } finally {
                try {
                    os.write("0\n".getBytes());
                    os.flush();
                } catch (Exception e) {
                    Log.e("FoneGo", "Exception: " + e.toString());
                }
            }
            return;
        }
        try {
            // For "Zip:archive:entry", splitting on ':' gives the archive path in str[1] and the
            // entry name in str[2].
            if (fn.contains("Zip:") && fn.contains(":")) {
                String[] str = fn.split(":");
                zipFile = new ZipFile(str[1]);
                ZipEntry inputZipEntry = new ZipEntry(str[2]);
                is = zipFile.getInputStream(inputZipEntry);
            }else {
                is = new FileInputStream(fn);
            }
            // Each read of up to 128 KiB becomes one chunk: its byte count in decimal, a newline,
            // then the bytes. A 300 KiB file gives chunks of 131072, 131072 and 45056 bytes, as
            // long as each read fills the buffer.
            byte[] buf = new byte[128 * 1024];
            int length;
            while (-1 != (length = is.read(buf))) {
                os.write((String.valueOf(length) + "\n").getBytes());
                os.write(buf, 0, length);
                os.flush();
            }
        } catch (IOException e) {
            Log.e("FoneGo", "IOException: " + e.toString());
        } catch (Exception e) {
            Log.e("FoneGo", "Exception: " + e.toString());
        } finally {
            try {
                // The terminator is sent even after an exception, so the receiver always sees the
                // end of the stream.
                os.write("0\n".getBytes());
                os.flush();
            } catch (Exception e) {
                Log.e("FoneGo", "Exception: " + e.toString());
            }
            try {
                if (is != null) is.close();
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
                Log.e("FoneGo", "Exception while close: " + e.toString());
            }
        }
    }

    /**
     * Checks whether the string consists only of digits.
     */
    private static boolean isNumber(String str){
        // The pattern also matches the empty string; the single-character substring passed in here
        // is never empty.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Puts buffer read from socket into a file.
     * @param path Path to create the new file
     * @param is InputStream to read the data from
     */
    public static void writeFile(String path, InputStream is, OutputStream os) {
        Log.i("FoneGo", "Ready to write file(old): " + path);
        String result = "failed";
        FileOutputStream f = null;
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Files pushed into Pictures, Music or Movies under external storage get a .jpg, .mp3 or
        // .mp4 suffix when FileResUtil does not accept the name as that type.
        if (path.startsWith(sdPath + "/Pictures/")) {
            if (!FileResUtil.isJpgFile(path, false)) {
                path += ".jpg";
            }
        } else if (path.startsWith(sdPath + "/Music/")) {
            if (!FileResUtil.isMp3File(path)) {
                path += ".mp3";
            }
        } else if (path.startsWith(sdPath + "/Movies/")) {
            if (!FileResUtil.isMp4File(path)) {
                path += ".mp4";
            }
        }
        Log.i("FoneGo", "Ready to write file(new): " + path);

        String tempPath = path;
        try {
            // If the name is taken, a counter is inserted before the extension. "/sd/a.txt"
            // becomes "/sd/a_0.txt", then "/sd/a_1.txt". Comparing against the last slash keeps a
            // dot in a directory name from being treated as an extension.
            int lastIndexOfSlash = path.lastIndexOf("/");
            int lastIndexOfDot = path.lastIndexOf(".");
            int i = 0;
            File tmp = null;
            boolean flag = true;
            while (flag) {
                tmp = new File(tempPath);
                if (tmp.exists()) {
                    if (lastIndexOfSlash < lastIndexOfDot) {
                        tempPath = path.substring(0, lastIndexOfDot) + "_" + i + path.substring(lastIndexOfDot);
                    } else {
                        tempPath = path + "_" + i;
                    }
                    i++;
                    continue;
                }

                // When the file cannot be created, the loop ends with flag still true. The return
                // below still runs the finally block, which sends "can not create file".
                if (!tmp.createNewFile()) {
                    result = "can not create file";
                    break;
                }

                flag = false;
            }
            if (flag) {
                return;
            }
            // The chosen path is reported before any data is read, so the sender learns the final
            // name even if it was renamed.
            os.write(("path:" + tempPath).getBytes());
            os.flush();
            Log.d("FoneGo", "Send path: " + tempPath);

            f = new FileOutputStream(tempPath);
            byte[] buf = new byte[1024 * 1024];
            flag = false;
            int readed = 0;
            int rest = 0;
            while (!flag) {
                // Input is a series of blocks, each a 12-byte ASCII decimal length (padded and
                // trimmed, as dread produces) followed by that many bytes. A zero header ends the
                // transfer with "ok".
                if (rest == 0) {
                    // readFully blocks until all 12 header bytes arrive, however the socket splits
                    // them.
                    new DataInputStream(is).readFully(buf, 0, 12); // the header may come in parts
                    readed = 12;
                    if (readed >= 12) {
                        rest = Integer.parseInt(new String(buf, 0, 12).trim());
                        if (rest != 0) {
                            Log.i("FoneGo", "length: " + rest);
                            continue;
                        }
                        Log.d("FoneGo", "Got all bytes");
                        result = "ok";
                    }
                    flag = true;
                    continue;
                }
                if (rest > 0) {
                    readed = 0;
                    // Reads never ask for more than the remaining block length, so bytes of the
                    // next header are not consumed as data.
                    if (rest < buf.length) {
                        readed = is.read(buf, 0, rest);
                    } else {
                        readed = is.read(buf, 0, buf.length);
                    }
                    rest -= readed;
                    f.write(buf, 0, readed);
                    f.flush();
                } else {
                    Log.e("FoneGo", "Something wrong while writing file");
                }
            }

        } catch (Exception e) {
            Log.e("FoneGo", "Can not read from socket:" + e.toString());
            // The partial file is deleted only for a full-storage error. Other failures leave it
            // in place, and the result stays "failed".
            if (e.toString().contains("No space left")) {
                result = "no space";
                File partial = new File(tempPath);
                if (partial.exists()) {
                    partial.delete();
                }
            }
        } finally {
            try {
                // Exactly one result string ("ok", "failed", "no space" or "can not create file")
                // follows the earlier "path:" message.
                os.write(result.getBytes());
                os.flush();
                Log.e("FoneGo", "Finished : " + result);
            } catch (Exception ioe) {
                Log.e("FoneGo", "Can not write response for PUSH. Exception: " + ioe.toString());
            }
            try {
                if (f != null) f.close();
            } catch (IOException e) {
                Log.e("FoneGo", "Exception while close: " + e.toString());
            }
        }
    }

    /**
     * Streams the content at an MMS part URI using the same decimal-length framing and "0\n"
     * terminator as simpleRequest.
     */
    public static void mmsPartRead(String fn, OutputStream os) {
        Uri uri = Uri.parse(fn);
        InputStream is = null;
        try {
            is = FoneService.CONTENT_RESOLVER.openInputStream(uri);
            int available = is.available();
            Log.e("FoneGo", "available bytes: " + available);
            byte[] buf = new byte[128 * 1024];
            int length = is.read(buf);

            // When available() reports a positive count, one header with that count is sent, and
            // all following chunks go out without their own headers. When it reports 0, each chunk
            // is framed with its own length.
            if (available > 0)
                os.write((String.valueOf(available) + "\n").getBytes());

            while (length >= 0) {
                if (available == 0)
                    os.write((String.valueOf(length) + "\n").getBytes());
                os.write(buf, 0, length);
                length = is.read(buf);
            }
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while getting mmspart: " + e.toString());
        } finally {
            try {
                os.write("0\n".getBytes());
                os.flush();
            } catch (Exception e) {
                Log.e("FoneGo", "Exception: " + e.toString());
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("FoneGo", "Exception while close IS when mmspart: ");
                }
            }
        }
    }

    /**
     * Sends one slice of a file. The request string is "path start len", parsed from the right, so
     * spaces inside the path are kept. "/sd/a b.txt 100 50" reads up to 50 bytes from offset 100
     * of "/sd/a b.txt". It always returns the empty string.
     */
    public static String dread(String fn, OutputStream os) {
        int len = 0;
        long start = 0;
        int index = fn.lastIndexOf(' ');
        if (index != -1) {
            len = Integer.parseInt(fn.substring(index+1));
            fn = fn.substring(0, index);
        }
        index = fn.lastIndexOf(' ');
        if (index != -1) {
            start = Long.parseLong(fn.substring(index+1));
            fn = fn.substring(0, index);
        }
        Log.i("FoneGo", "start: " + start + ", len: " + len + ", fn: " + fn);

        FileInputStream fis = null;
        try {
            // With no numeric suffix, len stays 0, and only the zero header is sent.
            if (fn.length() > 0 && len > 0) {
                fis = new FileInputStream(fn);
                fis.skip(start);
                byte[] buf = new byte[len];
                // A single read call may return fewer than len bytes. The header reports the
                // actual count.
                int actual = fis.read(buf, 0, len);
                if (actual > 0) {
                    // "%-12d" left-aligns the count in 12 characters, so 50 becomes "50" followed
                    // by ten spaces. This is the same width writeFile reads.
                    String header = String.format("%-12d", actual);
                    Log.i("FoneGo", "Got " + actual + "Bytes");

                    os.write(header.getBytes());
                    os.write(buf, 0, actual);
                    os.flush();
                } else {
                    Log.e("FoneGo", "Can not read file: " + fn);
                }
            }
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while dread: " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                // A 12-character zero header always closes the response, even after an error.
                os.write(String.format("%-12d", 0).getBytes());
                os.flush();
            } catch (Exception e) {
                Log.e("FoneGo", "Exception while dread, send eof: " + e.toString());
                e.printStackTrace();
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                Log.e("FoneGo", "Exception while close: " + e.toString());
            }
        }
        return "";
    }

    private static ImgThumbThread thread;
    private static ImgSDCardThread sd_thread;
    /**
     * Dispatches on the URI host. idStr is parsed as hex and used as the handle key for open and
     * contact_photo. The fp parameter is also hex. Results prefixed with "raw:" are sent as is,
     * others are JSON. Unknown hosts return the empty string, while the enumeration commands
     * return null for an unknown or missing act.
     */
    public static String handleRequest(Uri uri, String idStr) {
        String ret = "";
        String authority = uri.getHost();
        switch (authority) {
            case "open":
                String path = uri.getQueryParameter("path");
                ret = open(Long.parseLong(idStr, 16), path);
                break;
            case "read":
                long fp = Long.parseLong(uri.getQueryParameter("fp"), 16);
                int sz = Integer.parseInt(uri.getQueryParameter("size"));
                ret = read(fp, sz);
                break;
            case "close":
                fp = Long.parseLong(uri.getQueryParameter("fp"), 16);
                ret = close(fp);
                break;
            case "lsdir":
                path = uri.getQueryParameter("path");
                ret = lsDir(path);
                break;
            case "fileinfo":
                path = uri.getQueryParameter("path");
                ret = fileInfo(path);
                break;
            case "mkdir":
                path = uri.getQueryParameter("path");
                // mkDir's word ("ok", "failed" or "denied") is sent with the raw: prefix.
                ret = "raw:" + mkDir(path);
                break;
            case "contact_photo":
                long contact_id = Long.parseLong(uri.getQueryParameter("contact_id"));
                ret = openContactPhoto(Long.parseLong(idStr, 16), contact_id);
                break;
            case "enumMiniThumb":
                String act = uri.getQueryParameter("act");
                Log.i("xh","" + act);
                if (act != null) {
                    switch (act) {
                        case "start":
                            // Before starting a new thread, the old one gets its cancel flag set
                            // and the reference is dropped, so only the newest thread can be
                            // stopped or read.
                            if (thread != null) {
                                thread.isCancel = true;
                                thread.isRunning = false;
                                thread = null;
                            }
                            // The flags are set after start(), so the thread may briefly run
                            // before isRunning and isCancel hold their new values.
                            thread = new ImgThumbThread();
                            thread.start();
                            thread.isCancel = false;
                            thread.isRunning = true;
                            ret = "raw:OKAY";
                            break;
                        case "stop":
                            if (thread != null) {
                                thread.isCancel = true;
                                thread.isRunning = false;
                            }
                            ret = "raw:OKAY";
                            break;
                        case "read":
                            // This returns whatever getObject yields, or null when no thread was
                            // ever started.
                            ret = thread != null ? thread.getObject() : null;
                            Log.i("xh","THUMB:" + ret);
                            return ret;
                        default:
                            return null;
                    }
                } else {
                    return null;
                }
                break;
            // Mirrors enumMiniThumb, but drives the ImgSDCardThread with its SD-specific flags and
            // getter.
            case "enumAllImages":
                act = uri.getQueryParameter("act");
                Log.i("xh","" + act);
                if(act != null){
                    switch (act) {
                        case "start":
                            if (sd_thread != null) {
                                sd_thread.isSDCancel = true;
                                sd_thread.isSDRunning = false;
                                sd_thread = null;
                            }
                            sd_thread = new ImgSDCardThread();
                            sd_thread.start();
                            sd_thread.isSDCancel = false;
                            sd_thread.isSDRunning = true;
                            ret = "raw:OKAY";
                            break;
                        case "stop":
                            if (sd_thread != null) {
                                sd_thread.isSDCancel = true;
                                sd_thread.isSDRunning = false;
                            }
                            ret = "raw:OKAY";
                            break;
                        case "read":
                            ret = sd_thread != null ? sd_thread.getSDObject() : null;
                            Log.i("xh","SD:" + ret);
                            return ret;
                        default:
                            return null;
                    }
                } else {
                    return null;
                }
                break;

        }
        return ret;
    }

    private static String openContactPhoto(Long id, long contactId) {
        JSONObject jsonObject = new JSONObject();
        // The contact id is formatted into the contacts provider's display_photo URI. The stream
        // opened from its asset descriptor is stored under the given handle, like a file from
        // open.
        Uri uri = Uri.parse(String.format("content://com.android.contacts/contacts/%d/display_photo", contactId));
        FileInputStream is = null;
        try {
            is = FoneService.CONTENT_RESOLVER.openAssetFileDescriptor(uri, "r").createInputStream();
            jsonObject.put("size", is.getChannel().size());
        } catch (FileNotFoundException e) {
            Log.e("FoneGo", "FileNotFoundException while open contact photo: " + contactId);
        } catch (IOException e) {
            Log.e("FoneGo", "IOException while open contact photo: " + contactId);
        } catch (JSONException e) {
            Log.e("FoneGo", "JSONException while open contact photo: " + contactId);
        }
        // On any failure nothing is stored, and "{}" is returned with no size.
        if (is != null) {
            mFiles.put(id, is);
        }
        return jsonObject.toString();
    }

    /**
     * Opens a file and records it under the handle. It returns {"size": n} on success, or "{}"
     * when path is null or the file cannot be opened.
     */
    private static String open(Long id, String path) {
        JSONObject jsonObject = new JSONObject();
        FileInputStream is = null;
        if (path != null) {
            try {
                is = new FileInputStream(path);
                jsonObject.put("size", is.getChannel().size());
            } catch (FileNotFoundException e) {
                Log.e("FoneGo", "FileNotFoundException while open: " + path);
            } catch (IOException e) {
                Log.e("FoneGo", "IOException while open: " + path);
            } catch (JSONException e) {
                Log.e("FoneGo", "JSONException while open: " + path);
            }
        }
        if (is != null) {
            mFiles.put(id, is);
        }
        return jsonObject.toString();
    }

    /**
     * Reads up to size bytes from the handle's current position, so successive calls walk through
     * the file. An unknown handle, end of file or an error returns just "raw:".
     */
    private static String read(Long fp, int size) {
        FileInputStream is = mFiles.get(fp);
        String ret = "raw:";
        if (is != null) {
            try {
                byte[] buf = new byte[size];
                int len = is.read(buf);
                if (len > 0) {
                    // The byte count comes first as 8 hex digits and a '#'. 2500 bytes gives
                    // "raw:000009c4#".
                    ret = "raw:" + String.format("%08x", len) + "#";
                    Log.e("FoneGo", "Ready to convert to base64");
                    // Slices of 1024 bytes are encoded one by one and joined. Each full slice
                    // yields 1368 characters, ending in "==" padding. 2500 bytes gives slices of
                    // 1024, 1024 and 452 bytes.
                    for (int i = 0 ; i < len; i += 1024)
                        ret += Base64.encodeToString(Arrays.copyOfRange(buf, i, i + (len - i > 1024 ? 1024 : len - i)), Base64.NO_WRAP);
                    Log.e("FoneGo", "Done");
                }
            } catch (Exception e) {
                Log.e("FoneGo", "Exception while read: " + e.toString());
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Closes the handle's stream and always removes its entry, even if close throws. It always
     * returns the empty string.
     */
    private static String close(Long fp) {
        FileInputStream is = mFiles.get(fp);
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                Log.e("FoneGo", "Exception while close: " + e.toString());
            } finally {
                mFiles.remove(fp);
            }
        }
        return "";
    }

    /**
     * Each entry becomes "itemN", indexed in listFiles order, with name, size and isfile. A path
     * that is not a listable directory gives "{}".
     */
    private static String lsDir(String path) {
        JSONObject jsonObject = new JSONObject();
        try {
            File f = new File(path);
            File[] entries = f.listFiles();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    JSONObject subObject = new JSONObject();
                    String key = String.format("item%d", i);
                        subObject.put("name", entries[i].getName());
                        subObject.put("size", entries[i].length());
                        subObject.put("isfile", entries[i].isFile());
                        jsonObject.put(key, subObject);
                }
            }
        } catch (Exception e) {
            Log.e("FoneGo", "Exception: " + e.toString());
        }
        return jsonObject.toString();
    }

    private static String fileInfo(String path) {
        JSONObject jsonObject = new JSONObject();
        try {
            File f = new File(path);
            // File.length() returns 0 for a missing file, so a missing path yields {"size":0}, not
            // an error.
            jsonObject.put("size", f.length());
        } catch (Exception e) {
            Log.e("FoneGo", "Exception while getting file info: " + e.toString());
        }
        return jsonObject.toString();
    }

    /**
     * Makes a directory
     * @param path Directory path to create
     * @return One of "ok", "failed", or "denied" specifying the result of operation.
     */
    public static String mkDir(String path) {
        String ret = "failed";
        try {
            File f = new File(path);
            // Any existing entry at the path counts as "ok". Otherwise mkdirs also creates missing
            // parent directories.
            if (f.exists() || f.mkdirs()) {
                ret = "ok";
            }
        } catch (SecurityException e) {
            // Only a SecurityException gives "denied". Any other exception leaves "failed".
            ret = "denied";
        } catch (Exception e) {
        }
        return ret;
    }

}
