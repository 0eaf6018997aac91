package com.weltator.fonego;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileRequestsTest {
    private Desk desk;
    private File sd;

    @Before
    public void setUp() throws IOException {
        desk = new Desk(true);
        sd = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() throws IOException {
        desk.close();
    }


    /**
     * Reads exactly length bytes. Asking for more than the phone sends makes Desk.read fail with
     * no answer once its waits run out.
     */
    private String text(int length) throws IOException {
        return new String(desk.read(length), UTF_8);
    }

    @Test
    public void readSendsTheRangeThenZero() throws IOException {
        File f = desk.file("f.txt", "0123456789".getBytes(UTF_8));
        // READ takes a path, a start and a count. Each chunk header is the count left-aligned in
        // 12 characters, so 4 bytes from offset 3 arrive as the header 4, then 3456, then a zero
        // header.
        desk.send("READ file " + f + " 3 4");
        assertEquals("4           3456" + "0           ", text(28));
        // Start 8 with count 5 on a 10-byte file leaves only 2 bytes: 12 + 2 + 12 = 26 characters.
        desk.send("READ file " + f + " 8 5");
        assertEquals("2           89" + "0           ", text(26));
        assertEquals(0, Desk.descriptorsOn(f));
        // A start beyond the int range gives no data, only the zero header.
        desk.send("READ file " + f + " 3000000000 4"); // a start past 2 GB
        assertEquals("0           ", text(12));
    }

    @Test
    public void pushWritesTheFileUnderAFreeNameWithTheFolderExtension() throws IOException {
        // With song.mp3 already in Music, a push to Music/song is answered with Music/song_0.mp3,
        // and the second push gets _1.mp3.
        desk.file("Music/song.mp3", new byte[1]);
        String path = new File(sd, "Music/song").getPath();
        desk.send("PUSH file " + path);
        assertEquals("path:" + path + "_0.mp3", text(("path:" + path + "_0.mp3").length()));
        // The upload is chunks of a 12-character length header plus data: 3 abc, then 2 de, then 0
        // to end. The file then holds abcde.
        desk.write(String.format("%-12d%s%-12d%s%-12d", 3, "abc", 2, "de", 0).getBytes(UTF_8));
        assertEquals("ok", text(2));
        assertEquals("abcde", new String(Files.readAllBytes(new File(path + "_0.mp3").toPath()), UTF_8));
        assertEquals(0, Desk.descriptorsOn(new File(path + "_0.mp3")));

        desk.send("PUSH file " + path);
        text(("path:" + path + "_1.mp3").length());
        // 5 characters now and 7 after a step make one 12-character header. The app must join a
        // header that arrives in separate reads.
        desk.write("3    ".getBytes(UTF_8)); // a header that comes in two parts
        desk.phone.step(200);
        desk.write(String.format("       xyz%-12d", 0).getBytes(UTF_8));
        assertEquals("ok", text(2));
        assertEquals("xyz", new String(Files.readAllBytes(new File(path + "_1.mp3").toPath()), UTF_8));

        // A push into a folder that does not exist is answered with failed.
        desk.send("PUSH file " + sd + "/no/folder");
        assertEquals("failed", text(6));
    }

    @Test
    public void pullSendsFileAndZipEntryInChunks() throws IOException {
        byte[] big = new byte[300 * 1024];
        // The last byte is set, so a lost tail would show in the array comparison.
        big[big.length - 1] = 7;
        File f = desk.file("big.bin", big);
        assertArrayEquals(big, desk.pull("file " + f));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("in/e.txt"));
            z.write("zipped".getBytes(UTF_8));
        }
        File z = desk.file("z.zip", zip.toByteArray());
        // Zip:, then the archive path, then ':' and the entry name pulls that entry's uncompressed
        // bytes.
        assertEquals("zipped", new String(desk.pull("file Zip:" + z + ":in/e.txt"), UTF_8));
        assertEquals(0, Desk.descriptorsOn(f) + Desk.descriptorsOn(z));
        // A missing file yields only the zero chunk.
        assertEquals(0, desk.pull("file " + sd + "/missing").length);
    }

    @Test
    public void fileHandleOpensReadsInBase64AndCloses() throws Exception {
        File f = desk.file("h.txt", "hello world".getBytes(UTF_8));
        // The ask id 00a1 becomes the handle. size is the file's 11 bytes.
        assertEquals(11, new JSONObject(desk.ask("00a1", "fileio://open?path=" + f)).getInt("size"));
        assertEquals("raw:00000005#" + Base64.encodeToString("hello".getBytes(UTF_8), Base64.NO_WRAP),
                desk.ask("0002", "fileio://read?fp=00a1&size=5"));
        // Asking for 100 bytes returns only the 6 left after the first read.
        assertEquals("raw:00000006#" + Base64.encodeToString(" world".getBytes(UTF_8), Base64.NO_WRAP),
                desk.ask("0003", "fileio://read?fp=00a1&size=100"));
        assertEquals("", desk.ask("0004", "fileio://close?fp=00a1"));
        // After close, a read on that handle answers raw: with nothing after it.
        assertEquals("raw:", desk.ask("0005", "fileio://read?fp=00a1&size=5"));
        assertEquals("{}", desk.ask("00a2", "fileio://open?path=" + sd + "/missing"));
    }

    @Test
    public void dirAndFileInfoAndMkdir() throws Exception {
        desk.file("d/a.txt", new byte[3]);
        // mkdir creates the missing sub and x levels in one request.
        assertEquals("raw:ok", desk.ask("0001", "fileio://mkdir?path=" + sd + "/d/sub/x"));
        assertTrue(new File(sd, "d/sub/x").isDirectory());
        // lsdir answers one key per entry, item0, item1 and so on. d holds a.txt and the directory
        // sub, so exactly one of the two is a file.
        JSONObject ls = new JSONObject(desk.ask("0002", "fileio://lsdir?path=" + sd + "/d"));
        assertEquals(2, ls.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = ls.getJSONObject("item" + i);
            assertEquals(item.getString("name").equals("a.txt"), item.getBoolean("isfile"));
        }
        assertEquals(3, new JSONObject(desk.ask("0003", "fileio://fileinfo?path=" + sd + "/d/a.txt")).getInt("size"));
    }

    /**
     * A record is a byte 1, a long, an int length and the bytes. That is 1 + 8 + 4 + 6 = 19 bytes
     * for JPEG-A and 20 for JPEG-BB, the lengths copied below.
     */
    private static byte[] record(String jpeg) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeLong(42);
        d.writeInt(jpeg.length());
        d.write(jpeg.getBytes(UTF_8));
        return b.toByteArray();
    }

    /**
     * start and stop must each answer OKAY. read is repeated, gathering items, until an answer
     * reports done.
     */
    private JSONArray enumerate(String act) throws Exception {
        assertEquals("raw:OKAY", desk.ask("0001", "fileio://" + act + "?act=start"));
        JSONArray items = new JSONArray();
        for (boolean done = false; !done; ) {
            JSONObject read = new JSONObject(desk.ask("0002", "fileio://" + act + "?act=read"));
            for (int i = 0; i < read.getJSONArray("items").length(); i++) {
                items.put(read.getJSONArray("items").get(i));
            }
            done = read.getBoolean("done");
        }
        assertEquals("raw:OKAY", desk.ask("0003", "fileio://" + act + "?act=stop"));
        return items;
    }

    @Test
    public void miniThumbsAreListedAndPulledFromEachThumbdataFile() throws Exception {
        // Three slots: the first is left zeroed, and records A and B sit at the starts of the
        // second and third. The last slot is cut to B's 20 bytes.
        byte[] three = new byte[2 * MiniThumbFile.BYTES_PER_MINTHUMB + 20];
        System.arraycopy(record("JPEG-A"), 0, three, MiniThumbFile.BYTES_PER_MINTHUMB, 19);
        System.arraycopy(record("JPEG-BB"), 0, three, 2 * MiniThumbFile.BYTES_PER_MINTHUMB, 20);
        desk.file("DCIM/.thumbnails/.thumbdata3--1967290299", three);
        desk.file("DCIM/.thumbnails/.thumbdata4--1967290299", record("JPEG-C"));
        JSONArray items = enumerate("enumMiniThumb");
        assertEquals(3, items.length());
        StringBuilder pulled = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Pulling path:offset:length fetches just that record's bytes. The appended 3 or 4
            // checks that each record came from the right file.
            pulled.append(new String(desk.pull("file " + item.getString("path") + ":" + item.getLong("offset") + ":"
                    + item.getInt("length")), UTF_8)).append(item.getString("path").endsWith("3--1967290299") ? 3 : 4);
        }
        for (String expected : new String[] {"JPEG-A3", "JPEG-BB3", "JPEG-C4"}) {
            assertTrue(pulled.toString(), pulled.indexOf(expected) >= 0);
        }
        // The zeroed first slot, absent from the listing, also pulls as nothing.
        assertEquals(0, desk.pull("file " + sd + "/DCIM/.thumbnails/.thumbdata3--1967290299:0:6").length); // no record there
    }

    @Test
    public void allImagesAreListed() throws Exception {
        // Two images and one mp3; only the jpg and the png are expected in the listing.
        desk.file("DCIM/Camera/a.jpg", new byte[4]);
        desk.file("Pictures/b.png", new byte[2]);
        desk.file("Music/c.mp3", new byte[1]);
        JSONArray items = enumerate("enumAllImages");
        assertEquals(2, items.length());
        assertTrue(items.toString().contains("a.jpg") && items.toString().contains("b.png"));
    }
}
