/*
 * Exercises the app's content requests end to end through Desk's socket: contacts with photos and
 * groups, the call log, SMS with its default-app rule, audio, image and video media with
 * playlists, paged raw queries and MMS parts. Each test gets a freshly started and connected Desk
 * in setUp and closes it in tearDown, so the app's process has ended before the next test.
 * Requests are URI strings sent with a four-character id through Desk.ask. The rows helper turns a
 * raw_query answer into a JSONArray so that assertions can compare JSON text directly. Data is
 * seeded either through the requests under test or straight into FoneService.CONTENT_RESOLVER.
 */
package com.weltator.fonego;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.weltator.fonego.stubs.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataRequestsTest {
    /**
     * The contacts data table; the tests pick names, phones, emails, photos and group memberships
     * out of it by their mimetype.
     */
    private static final String DATA = "content://com.android.contacts/data";
    private Desk desk;

    @Before
    public void setUp() throws IOException {
        // true makes Desk also open the socket and finish the SYN, SYN-ACK, ACK exchange, so every
        // test starts on a live connection.
        desk = new Desk(true);
    }

    @After
    public void tearDown() throws IOException {
        // Desk.close leaves and then steps the phone until its services are gone or the process is
        // killed. Without this, state from one test could leak into the next.
        desk.close();
    }

    private static String q(String value) {
        // Where clauses hold spaces, quotes and '='. Encoding them keeps the request's '&' and '='
        // separators unambiguous.
        return URLEncoder.encode(value, UTF_8);
    }

    private JSONArray rows(String scheme, String uri, String cols, String where) throws Exception {
        JSONObject answer = new JSONObject(desk.ask("0009", scheme + "://raw_query?uri=" + uri + "&cols=" + cols
                + "&where=" + q(where) + "&order=_id"));
        return answer.has("rows") ? answer.getJSONArray("rows") : new JSONArray();
    }


    @Test
    public void contactsAreAddedQueriedUpdatedGroupedAndDeleted() throws Exception {
        File photo = desk.file("photo.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
        String xml = "<contacts><contact><given_name value='Ann'/><family_name value='Lee'/>"
                + "<phone number='123' type='2'/><email address='ann@example.com' type='1'/><photo value='" + photo + "'/>"
                + "</contact><contact><given_name value='Bob'/><phone number='456' type='1'/></contact></contacts>";
        // add_contact answers "raw:" followed by the new raw contact ids joined by commas.
        // substring(4) drops the prefix, so two contact elements give two ids.
        String[] ids = desk.ask("0001", "contact://add_contact?detail=" + q(xml)).substring(4).split(",");
        assertEquals(2, ids.length);
        JSONArray names = rows("contact", DATA, "raw_contact_id,data2,data3", "mimetype='vnd.android.cursor.item/name'");
        // Bob has no family_name, so his data3 comes back as JSON null rather than being left out.
        assertEquals("[[\"" + ids[0] + "\",\"Ann\",\"Lee\"],[\"" + ids[1] + "\",\"Bob\",null]]", names.toString());
        assertEquals("[[\"123\"],[\"456\"]]", rows("contact", DATA, "data1", "mimetype='vnd.android.cursor.item/phone_v2'").toString());
        assertEquals("ann@example.com", rows("contact", DATA, "data1", "mimetype='vnd.android.cursor.item/email_v2'").getJSONArray(0).getString(0));
        // data15 is named in blobs, so its value arrives as Base64 text. It is decoded below and
        // compared byte for byte with the photo file.
        JSONObject blobs = new JSONObject(desk.ask("0002", "contact://blob_query?uri=" + DATA
                + "&cols=raw_contact_id,data15&blobs=,data15,&where=" + q("mimetype='vnd.android.cursor.item/photo'")));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Base64.decode(blobs.getJSONArray("rows").getJSONArray(0).getString(1), Base64.DEFAULT));

        // raw:1 counts the one contact updated. given_name lands in data2 and suffix in data6 of
        // the name row, while data3 keeps Lee, as the next query checks.
        assertEquals("raw:1", desk.ask("0003", "contact://update_contact?id=" + ids[0] + "&given_name=Anna&suffix=Jr"));
        assertEquals("[[\"Anna\",\"Lee\",\"Jr\"]]", rows("contact", DATA, "data2,data3,data6",
                "mimetype='vnd.android.cursor.item/name' AND raw_contact_id=" + ids[0]).toString());
        // With no id, nothing is updated and the answer is raw:0. An update of Bob that carries
        // only a phone also answers raw:0.
        assertEquals("raw:0", desk.ask("0004", "contact://update_contact?given_name=Zed"));
        assertEquals("raw:0", desk.ask("0005", "contact://update_contact?id=" + ids[1] + "&phone=9"));

        // add_group answers raw: plus the new group's id. Membership rows are data rows whose
        // data1 holds that id, so both contacts should match.
        String group = desk.ask("0006", "contact://add_group?name=Friends&contacts=" + ids[0] + "," + ids[1]).substring(4);
        assertEquals("Friends", rows("contact", "content://com.android.contacts/groups", "_id,title", "").getJSONArray(0).getString(1));
        assertEquals(2, rows("contact", DATA, "raw_contact_id", "data1=" + group
                + " AND mimetype='vnd.android.cursor.item/group_membership'").length());
        // A group with no name is rejected with raw:-1.
        assertEquals("raw:-1", desk.ask("0007", "contact://add_group?contacts=1"));

        // delete is sent with no parameters, and afterwards no raw contacts remain.
        assertEquals("raw:2,1", desk.ask("0008", "contact://delete"));
        assertEquals(0, rows("contact", "content://com.android.contacts/raw_contacts", "_id", "").length());
    }

    @Test
    public void contactPhotoOpensForReading() throws Exception {
        File photo = desk.file("p.jpg", "JPEGDATA".getBytes(UTF_8));
        String id = desk.ask("0001", "contact://add_contact?detail=" + q("<contacts><contact><photo value='" + photo
                + "'/></contact></contacts>")).substring(4);
        // The ask id 00b2 becomes the handle for the opened photo, and later reads name it as fp.
        // JPEGDATA is 8 bytes, so size is 8.
        assertEquals(8, new JSONObject(desk.ask("00b2", "fileio://contact_photo?contact_id=" + id)).getInt("size"));
        // A read answers raw:, then the byte count zero-padded to 8 digits, then '#', then Base64.
        // size=64 asks for more than exists, so only the 8 bytes return.
        assertEquals("raw:00000008#" + Base64.encodeToString("JPEGDATA".getBytes(UTF_8), Base64.NO_WRAP),
                desk.ask("0002", "fileio://read?fp=00b2&size=64"));
        // close answers an empty payload, while an unknown contact id answers {}.
        assertEquals("", desk.ask("0003", "fileio://close?fp=00b2"));
        assertEquals("{}", desk.ask("00b3", "fileio://contact_photo?contact_id=999"));
    }

    @Test
    public void callsAreInsertedQueriedAndCleared() throws Exception {
        // The third entry is the only one with type 4 and the only one without duration, and the
        // answer below counts just two inserted.
        String calls = "[{\"number\":\"555\",\"date\":\"1700000000000\",\"duration\":\"61\",\"type\":\"1\",\"new\":\"1\"},"
                + "{\"number\":\"777\",\"date\":\"not a date\",\"duration\":3,\"type\":2,\"new\":0},"
                + "{\"number\":\"999\",\"date\":\"1\",\"type\":4}]";
        assertEquals("raw:2", desk.ask("0001", "call://insert?detail=" + q(calls)));
        // A date that is not a number is stored as 0. Numbers sent as JSON ints come back as
        // strings, like the others.
        assertEquals("[[\"555\",\"1700000000000\",\"61\",\"1\",\"1\"],[\"777\",\"0\",\"3\",\"2\",\"0\"]]",
                rows("call", "content://call_log/calls", "number,date,duration,type,new", "").toString());
        // Without cols the query returns every column, listed under "cols".
        JSONObject all = new JSONObject(desk.ask("0003", "call://raw_query?uri=content://call_log/calls")); // no cols: all
        assertTrue(all.getJSONArray("cols").toString().contains("\"number\"") && all.getJSONArray("rows").length() == 2);
        assertEquals("raw:2", desk.ask("0002", "call://clear"));
        assertEquals(0, rows("call", "content://call_log/calls", "*", "").length());
    }

    @Test
    public void smsNeedsTheDefaultAppToInsertAndClear() throws Exception {
        String sms = "[{\"address\":\"555\",\"body\":\"hi\",\"date\":\"1700000000000\",\"type\":1,\"read\":1},"
                + "{\"address\":\"777\",\"body\":\"yo\",\"date\":\"x\",\"type\":2}]";
        // Before any change, the phone's default SMS app is Phone.MESSAGING. Until this app is the
        // default, insert and clear are both refused with raw:not default.
        assertEquals("raw:" + Phone.MESSAGING, desk.ask("0001", "sms://get_default_app"));
        assertEquals("raw:not default", desk.ask("0002", "sms://insert?detail=" + q(sms)));
        assertEquals("raw:not default", desk.ask("0003", "sms://clear"));

        // After the app makes itself the default, get_default_app reports its own package and the
        // same insert now succeeds.
        assertEquals("raw:ok", desk.ask("0004", "sms://set_default_app?packagename=com.weltator.fonego"));
        assertEquals("raw:com.weltator.fonego", desk.ask("0005", "sms://get_default_app"));
        assertEquals("raw:2", desk.ask("0006", "sms://insert?detail=" + q(sms)));
        assertEquals("[[\"555\",\"hi\",\"1700000000000\",\"1\"],[\"777\",\"yo\",\"0\",\"0\"]]",
                rows("sms", "content://sms", "address,body,date,read", "").toString());
        assertEquals(2, new JSONObject(desk.ask("0011", "sms://raw_query?uri=content://sms")).getJSONArray("rows").length());
        assertEquals("raw:2", desk.ask("0007", "sms://clear"));
        assertEquals(0, rows("sms", "content://sms", "*", "").length());

        // With no default SMS app at all, clear is refused again.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null); // no default SMS app
        assertEquals("raw:not default", desk.ask("0012", "sms://clear"));
        assertEquals("raw:ok", desk.ask("0008", "sms://set_default_app?packagename=" + Phone.MESSAGING));
        assertEquals("raw:" + Phone.MESSAGING, desk.ask("0009", "sms://get_default_app"));
        // Setting the default to the package that already holds it is answered ok without starting
        // another activity, so the count of phone.activities stays the same.
        int activities = desk.phone.activities.size();
        assertEquals("raw:ok", desk.ask("0010", "sms://set_default_app?packagename=" + Phone.MESSAGING));
        assertEquals(activities, desk.phone.activities.size());
    }

    @Test
    public void audioIsScannedListedInPlaylistsAndCleared() throws Exception {
        File song = desk.file("Music/song.mp3", new byte[] {1, 2, 3});
        // insert answers the new media id bare, without the raw: prefix used by the contact
        // requests.
        String aid = desk.ask("0001", "audio://insert?path=" + song);
        assertEquals("[[\"" + aid + "\",\"" + song + "\",\"song\"]]",
                rows("audio", "content://media/external/audio/media", "_id,_data,title", "").toString().replace("\\/", "/"));
        String pid = desk.ask("0002", "audio://addpl?name=Mine");
        // An empty playlist name is refused with none.
        assertEquals("none", desk.ask("0003", "audio://addpl?name="));
        assertEquals("ok", desk.ask("0004", "audio://move?aid=" + aid + "&pid=" + pid));
        // Moving the same audio twice adds two members, with play_order 1 and 2.
        assertEquals("ok", desk.ask("0005", "audio://move?aid=" + aid + "&pid=" + pid));
        assertEquals("[[\"" + aid + "\",\"1\"],[\"" + aid + "\",\"2\"]]", rows("audio",
                "content://media/external/audio/playlists/" + pid + "/members", "audio_id,play_order", "").toString());
        // clear empties both the media and playlist tables and also deletes the song file from
        // storage.
        assertEquals("ok", desk.ask("0006", "audio://clear"));
        assertEquals(0, rows("audio", "content://media/external/audio/media", "_id", "").length());
        assertEquals(0, rows("audio", "content://media/external/audio/playlists", "_id", "").length());
        assertFalse(song.exists());
    }

    @Test
    public void imagesAndVideosAreScannedListedAndCleared() throws Exception {
        // Each entry holds the request scheme, the media URI segment and a file path under
        // storage, so one loop covers both images and videos.
        for (String[] kind : new String[][] {{"image", "images", "Pictures/p.jpg"}, {"video", "video", "Movies/m.mp4"}}) {
            File f = desk.file(kind[2], new byte[] {1});
            String id = desk.ask("0001", kind[0] + "://insert?path=" + f);
            String uri = "content://media/external/" + kind[1] + "/media";
            assertEquals("[[\"" + id + "\",\"" + f + "\"]]", rows(kind[0], uri, "_id,_data", "").toString().replace("\\/", "/"));
            assertEquals("ok", desk.ask("0002", kind[0] + "://clear"));
            assertEquals(0, rows(kind[0], uri, "_id", "").length());
            assertFalse(f.exists());
        }
    }

    @Test
    public void pagedQueryAndMmsPart() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five messages with bodies m0 to m4 are inserted straight through the resolver,
            // bypassing the default-app rule.
            FoneService.CONTENT_RESOLVER.insert(Uri.parse("content://sms"), values("body", "m" + i));
        }
        // offset=1 and limit=2 skip m0 and return m1 and m2 in _id order.
        JSONObject page = new JSONObject(desk.ask("0001", "file://raw_query?uri=content://sms&cols=body&where=&order=_id&offset=1&limit=2"));
        assertEquals("[[\"m1\"],[\"m2\"]]", page.getJSONArray("rows").toString());
        // limit=0 applies no limit, so everything from offset 3 comes back: m3 and m4.
        page = new JSONObject(desk.ask("0002", "file://raw_query?uri=content://sms&cols=body&where=&order=_id&offset=3&limit=0"));
        assertEquals("[[\"m3\"],[\"m4\"]]", page.getJSONArray("rows").toString());
        // An offset equal to the row count, 5, leaves nothing, and the answer then has no rows
        // key.
        assertFalse(new JSONObject(desk.ask("0003", "file://raw_query?uri=content://sms&cols=*&offset=5&limit=2")).has("rows"));
        page = new JSONObject(desk.ask("0004", "file://raw_query?uri=content://sms&offset=4&limit=1")); // no cols: all
        assertTrue(page.getJSONArray("cols").toString().contains("\"body\"") && page.getJSONArray("rows").length() == 1);

        // The part is 200 KiB with a nonzero first byte, and it is read back through the chunked
        // PULL protocol.
        byte[] part = new byte[200 * 1024];
        part[0] = 9;
        Uri uri = FoneService.CONTENT_RESOLVER.insert(Uri.parse("content://mms/part"),
                values("_data", desk.file("mms/part1", part).getPath()));
        assertArrayEquals(part, desk.pull("mmsp " + uri));
        // An unknown part URI ends at once with the zero chunk, giving no bytes.
        assertEquals(0, desk.pull("mmsp content://mms/part/99").length);
    }

    /**
     * Builds the one-column row that the resolver inserts above take.
     */
    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }
}
