package com.weltator.fonego.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device run (stand-in for a phone): starts the app as a phone would and serves the desktop on
 * 127.0.0.1:port (property "port", 45678 unless named) until the app's process ends.
 * Broadcasts, as adb would send them, are read from the file named by property "broadcasts".
 * Left out of the plain test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    @Test
    public void run() throws IOException {
        int port = Integer.getInteger("port", 45678);
        Phone phone = new Phone();
        phone.start(port);
        System.out.println("External storage: " + Environment.getExternalStorageDirectory());
        System.out.println("Listening on 127.0.0.1:" + port);
        File inbox = new File(System.getProperty("broadcasts", "target/broadcasts"));
        System.out.println("Broadcasts: lines \"ACTION [key=value ...]\" written to " + inbox.getAbsolutePath());
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        String shown = "";
        while (phone.step(20)) {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!text.equals(shown)) {
                    shown = text;
                    System.out.println("Notification: " + text);
                }
            }
            if (!phone.systemScreens.isEmpty()) {
                System.out.println("System screen opened: " + phone.systemScreens.remove(0));
            }
            if (inbox.exists()) {
                broadcast(phone, inbox);
            }
        }
        System.out.println("The app's process ended");
    }

    /** As adb's "am broadcast": an int, true/false or a string extra for each key=value. */
    private static void broadcast(Phone phone, File inbox) throws IOException {
        for (String line : Files.readAllLines(inbox.toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent = new Intent(words[0]);
            for (int i = 1; i < words.length; i++) {
                String[] kv = words[i].split("=", 2);
                if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else if (kv[1].matches("true|false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            System.out.println("Broadcast: " + intent + " " + intent.getExtras());
            phone.app.sendBroadcast(intent);
        }
        Files.delete(inbox.toPath());
    }
}
