/*
 * Robolectric tests of the app's life cycle through Desk, which drives the app and asks the
 * service's port as the desktop does. They check start-up, the notification text as a client
 * connects and leaves, the exit after eight idle seconds, and the three stop signals. They also
 * check the license and device_info answers.
 */
package com.weltator.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {
    /**
     * Reads the text of notification ID 1, the ID FoneNotification.ID gives the service's
     * notification.
     */
    private static String notificationText(Desk desk) {
        NotificationManager manager = (NotificationManager) desk.phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startShowsLayoutRunsServiceInForegroundAndListens() throws IOException {
        try (Desk desk = new Desk(true)) {
            Activity start = desk.phone.activities.get(0).get();
            // The content view must hold exactly one child, the activity's layout.
            assertEquals(1, ((ViewGroup) start.findViewById(android.R.id.content)).getChildCount());
            assertTrue(shadowOf(desk.phone.app).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver instanceof BatteryReceiver));
            assertNotNull(shadowOf(desk.phone.services.get(FoneService.class.getName()).get()).getLastForegroundNotification());
            // The port the service was given must equal the one Desk connects to.
            assertEquals(desk.port, FoneService.mPort);
        }
    }

    @Test
    public void lastClientLeavingStopsServiceFinishesActivitiesAndEndsProcess() throws Exception {
        Desk desk = new Desk(false);
        assertEquals("Waiting for the desktop", notificationText(desk));
        desk.connect();
        // A first exchange on the connection is what the check below relies on to see the
        // notification switch to the connected text.
        desk.ask("0001", "license://");
        assertEquals("Connected to the desktop", notificationText(desk));
        Service service = desk.phone.services.get(FoneService.class.getName()).get();
        desk.leave();
        // Polls up to 500 times at 10 ms, about five seconds, because the service stops itself on
        // another thread after the client leaves.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertEquals("Waiting for the desktop", notificationText(desk));
        // After close, no service or activity may remain, and the process must have been killed.
        desk.close();
        assertTrue(desk.phone.services.isEmpty());
        assertTrue(desk.phone.activities.isEmpty());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appExitsWhenNoClientConnectsWithinEightSeconds() throws IOException {
        Desk desk = new Desk(false);
        // Main-looper time moves ahead by 7.9 s without an exit, then by 0.2 s more, 8.1 s in all,
        // after which the process must be dead. This pins the idle exit between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(desk.phone.activities.get(0).get().isFinishing());
    }

    @Test
    public void stopBroadcastPowerAndUsbDisconnectStopServiceAndCloseThePort() throws IOException {
        // The three stop signals are the app's own stop action, power disconnected, and a USB
        // state whose "connected" extra is false.
        Intent[] stops = {new Intent("com.weltator.fonego.stop"), new Intent(Intent.ACTION_POWER_DISCONNECTED),
                new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false)};
        for (Intent stop : stops) {
            try (Desk desk = new Desk(true)) {
                // A USB state with "connected" true must not stop the service. The assertion below
                // checks that it is still running before the real stop is sent.
                desk.phone.app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
                desk.phone.step(20);
                assertFalse(desk.phone.services.isEmpty());
                desk.phone.app.sendBroadcast(stop);
                desk.phone.step(20);
                assertTrue(stop.getAction(), desk.phone.services.isEmpty());
                assertTrue(stop.getAction(), portCloses(desk));
            }
        }
    }

    private static boolean portCloses(Desk desk) throws IOException {
        // Tries up to 100 times, stepping 20 ms before each. A refused connection means the server
        // socket has closed. A successful probe is closed at once by try-with-resources, and the
        // loop tries again.
        for (int i = 0; i < 100; i++) {
            desk.phone.step(20);
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), desk.port)) {
            } catch (ConnectException closed) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void licenseAndDeviceInfo() throws Exception {
        try (Desk desk = new Desk(true)) {
            assertTrue(desk.ask("0001", "license://").startsWith("End-User License Agreement (EULA)\n"));
            JSONObject info = new JSONObject(desk.ask("0002", "misc://device_info"));
            assertEquals(AppStart.nScreenWidth, info.getInt("width"));
            assertTrue(AppStart.nScreenHeight > 0 && info.getInt("height") == AppStart.nScreenHeight);
            // The battery fields come from BatteryReceiver's static fields, so these checks show
            // that a delivered battery broadcast reaches the device_info answer.
            assertEquals(80, info.getInt("battery"));
            assertTrue(info.getBoolean("charging"));
            // Total space must be at least the free space, and the free space must be above zero.
            assertTrue(info.getLong("total") >= info.getLong("free") && info.getLong("free") > 0);
            // An unknown misc host must give an empty answer, which is what Misc.handleRequest
            // returns for it.
            assertEquals("", desk.ask("0003", "misc://other"));
        }
    }
}
