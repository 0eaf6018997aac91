package com.weltator.fonego.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;

import com.weltator.fonego.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone around the app, under Robolectric: it registers the system providers, makes a
 * messaging app the default SMS app, launches AppStart, creates and destroys the services and activities
 * that the app starts and stops, drives the main looper in step with real time, and answers the system's
 * dialogs as a user who accepts (the change of the default SMS app, the runtime permissions).
 * The app's own classes do the work.
 */
public class Phone {
    public static final String MESSAGING = "com.android.messaging";
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Screens of the system that the app opened, such as the app's settings */
    public final List<Intent> systemScreens = new ArrayList<>();
    private final Set<Object> answered = new HashSet<>();

    public Phone() {
        SystemProvider.install();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(MESSAGING);
        launch(new Intent(app, AppStart.class));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /** What the desktop does first: the start broadcast with the port. */
    public void start(int port) {
        app.sendBroadcast(new Intent("com.weltator.fonego.start").putExtra("port", port));
        step(0);
    }

    /**
     * Drives the main looper for ms of real time, then does what the app asked of the system.
     * @return false once the app's process has ended
     */
    public boolean step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ShadowApplication system = shadowOf(app);
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = system.getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
        while ((intent = system.getNextStartedActivity()) != null) {
            if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(
                        intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                ActivityController<? extends Activity> asker = activities.get(activities.size() - 1);
                shadowOf(asker.get()).receiveResult(intent, Activity.RESULT_OK, null);
            } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                launch(intent);
            } else {
                systemScreens.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                system.grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        return !ShadowProcess.wasKilled(Process.myPid());
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}
