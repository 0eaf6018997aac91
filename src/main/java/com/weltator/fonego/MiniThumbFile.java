package com.weltator.fonego;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A mini-thumbnail file of the gallery, DCIM/.thumbnails/.thumbdata&lt;version&gt;&lt;suffix&gt;: records of
 * BYTES_PER_MINTHUMB bytes, each a flag byte (1 when filled), an 8-byte magic, a 4-byte length and the JPEG.
 */
public class MiniThumbFile {
    public static final int BYTES_PER_MINTHUMB = 10000;
    public static final int HEADER_SIZE = 1 + 8 + 4;
    private final File mFile;

    private MiniThumbFile(File file) {
        mFile = file;
    }

    public static MiniThumbFile instance(int version, String suffix) {
        return new MiniThumbFile(new File(Environment.getExternalStorageDirectory(),
                "DCIM/.thumbnails/.thumbdata" + version + suffix));
    }

    /**
     * @param offset where the record starts in the file
     * @return the record's JPEG, empty when the record is not filled
     */
    public byte[] getMiniThumbFromFile(long offset) {
        try (RandomAccessFile r = new RandomAccessFile(mFile, "r")) {
            byte[] data = new byte[recordLength(r, offset)];
            r.readFully(data);
            return data;
        } catch (IOException e) {
            Log.e("FoneGo", "Can not read mini thumb: " + e.toString());
            return new byte[0];
        }
    }

    /**
     * @return the length of the JPEG in the record at offset, with the file left at its first byte;
     * 0 when the record is not filled
     */
    public static int recordLength(RandomAccessFile r, long offset) throws IOException {
        if (offset < 0 || offset + HEADER_SIZE > r.length()) {
            return 0;
        }
        r.seek(offset);
        if (r.readByte() != 1) {
            return 0;
        }
        r.readLong(); // magic
        int length = r.readInt();
        if (length <= 0 || length > BYTES_PER_MINTHUMB - HEADER_SIZE || offset + HEADER_SIZE + length > r.length()) {
            return 0;
        }
        return length;
    }
}
