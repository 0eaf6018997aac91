package com.weltator.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestsTest {
    /**
     * Builds the JSON answer expected for a request. result is a string, true or false, not a JSON
     * boolean.
     */
    private static String info(String type, String option, boolean result, String state) throws Exception {
        return new JSONObject().put("type", type).put("option", option).put("result", String.valueOf(result))
                .put("state", state).toString();
    }

    @Test
    public void eachTypeIsCheckedGrantedThroughTheDialogAndLoaded() throws Exception {
        try (Desk desk = new Desk(true)) {
            for (String type : new String[] {"ContactPermission", "CallPermission", "MessagePermission", "StoragePermission"}) {
                assertEquals(info(type, "check", false, "finished"), desk.ask("0001", "permission://check?type=" + type));
                assertEquals(info(type, "grant", false, "loading"), desk.ask("0002", "permission://grant?type=" + type));
                String check = "";
                // The grant completes while the phone runs. The loop steps it 10 ms and re-checks,
                // up to 200 times, before the assertion below.
                for (int i = 0; i < 200 && !check.equals(info(type, "check", true, "finished")); i++) {
                    desk.phone.step(10);
                    check = desk.ask("0003", "permission://check?type=" + type);
                }
                assertEquals(info(type, "check", true, "finished"), check);
                assertEquals(info(type, "load", true, "finished"), desk.ask("0004", "permission://load?type=" + type));
                assertEquals(info(type, "grant", true, "finished"), desk.ask("0005", "permission://grant?type=" + type));
            }
            // A grant with no type, or with a type outside the four, answers null.
            assertEquals("null", desk.ask("0006", "permission://grant"));
            assertEquals("null", desk.ask("0007", "permission://grant?type=CameraPermission"));
        }
    }

    @Test
    public void settingOpensTheAppsSettingsScreen() throws Exception {
        try (Desk desk = new Desk(true)) {
            String answer = desk.ask("0001", "permission://setting");
            assertEquals("{\"option\":\"setting\"}", answer);
            assertEquals("setting", PermissionInfo.toObject(answer).getOption());
            // The step lets the app start the settings screen before phone.systemScreens is read.
            desk.phone.step(10);
            Intent screen = desk.phone.systemScreens.get(0);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getAction());
            assertEquals("com.weltator.fonego", screen.getData().getSchemeSpecificPart());
            assertTrue(desk.phone.systemScreens.size() == 1);
        }
    }
}
