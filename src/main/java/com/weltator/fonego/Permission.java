/*
 * Answers permission commands carried in a URI: the host picks the action (check, grant, load or
 * setting) and the type parameter picks one of four permission groups held in FoneConfig. Each
 * answer is a JSON string built by PermissionInfo.toJsonStr. A grant opens at most one request
 * dialog per group at a time. This is tracked by a static FoneConfig loading flag, which the
 * dialog listener clears, or a 59-second main-thread timeout clears if the listener never does.
 * Check reads the same flag to report a pending request as loading, so grant and check share state
 * across Permission instances.
 */
package com.weltator.fonego;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;

public class Permission {
    /**
     * Static and bound to the main looper, so all instances share one queue. Timeouts are posted
     * with a group's FoneConfig permission array as token, which lets removeCallbacksAndMessages
     * cancel just that group's pending timeouts.
     */
    private static final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Needed for the permission checks, for the request dialog and to start the settings activity.
     */
    private Context context;

    public Permission(Context context) {
        this.context = context;
    }

    /**
     * Returns a JSON string for check, load and setting. For grant it returns the request method's
     * JSON, or the literal text null when type is absent or unknown. An unknown or missing host
     * yields the empty string.
     */
    public String handleRequest(Uri uri) {

        String result = "";
        // The action is the URI host, not a path or query value; for example, a URI with host
        // check and query type=StoragePermission asks for the storage group's state.
        String action = uri.getHost();
        String type = uri.getQueryParameter("type");

        if (null != action) {
            switch (action) {
                case "check":
                    PermissionInfo pi = null;
                    if (null != type) {
                        switch (type) {
                            case "ContactPermission":
                                String contactResult = String.valueOf(checkContactPer());
                                String state = "finished";
                                // A group not yet granted whose dialog is still open reports
                                // loading, so the caller can keep polling. For example, contacts
                                // missing with isContactLoading true gives result "false" and
                                // state "loading"; once granted, it gives "true" and "finished"
                                // whatever the flag holds. The three cases below follow the same
                                // rule with their own flags.
                                if (FoneConfig.isContactLoading && contactResult.equals("false")) {
                                    state = "loading";
                                }
                                pi = new PermissionInfo("ContactPermission", "check", contactResult, state);
                                break;
                            case "CallPermission":
                                String callResult = String.valueOf(checkPhonePer());
                                String callState = "finished";
                                if (FoneConfig.isPhoneLoading && callResult.equals("false")) {
                                    callState = "loading";
                                }
                                pi = new PermissionInfo("CallPermission", "check", callResult, callState);
                                break;
                            case "MessagePermission":
                                String smsResult = String.valueOf(checkSmsPer());
                                String smsState = "finished";
                                if (FoneConfig.isSmsLoading && smsResult.equals("false")) {
                                    smsState = "loading";
                                }
                                pi = new PermissionInfo("MessagePermission", "check", smsResult, smsState);
                                break;
                            case "StoragePermission":
                                String storageResult = String.valueOf(checkStoragePer());
                                String storageState = "finished";
                                if (FoneConfig.isFileLoading && storageResult.equals("false")) {
                                    storageState = "loading";
                                }
                                pi = new PermissionInfo("StoragePermission", "check", storageResult, storageState);
                                break;
                        }
                    }
                    result = PermissionInfo.toJsonStr(pi);
                    break;
                case "grant":
                    if (null != type){
                        switch(type) {
                            case "ContactPermission":
                               result = requestContactPermission();
                                break;
                            case "CallPermission":
                                result = requestPhonePermission();
                                break;
                            case "MessagePermission":
                                result = requestSmsPermission();
                                break;
                            case "StoragePermission":
                                result = requestFilePermission();
                                break;
                            default:
                                result = "null";
                                break;
                        }
                    }else{
                        result = "null";
                    }

                    break;
                // Unlike check, load never reports loading: state is always finished and only the
                // current grant result varies.
                case "load":
                    PermissionInfo loadPi = null;
                    if (null != type) {
                        switch (type) {
                            case "ContactPermission":
                                String contactResult = String.valueOf(checkContactPer());
                                loadPi = new PermissionInfo("ContactPermission", "load", contactResult, "finished");
                                break;
                            case "CallPermission":
                                String callResult = String.valueOf(checkPhonePer());
                                loadPi = new PermissionInfo("CallPermission", "load", callResult, "finished");
                                break;
                            case "MessagePermission":
                                String smsResult = String.valueOf(checkSmsPer());
                                loadPi = new PermissionInfo("MessagePermission", "load", smsResult, "finished");
                                break;
                            case "StoragePermission":
                                String storageResult = String.valueOf(checkStoragePer());
                                loadPi = new PermissionInfo("StoragePermission", "load", storageResult, "finished");
                                break;
                        }
                    }
                    result = PermissionInfo.toJsonStr(loadPi);
                    break;
                case "setting":
                    // Opens this app's details page in the system settings so the user can grant
                    // permissions by hand; FLAG_ACTIVITY_NEW_TASK is needed because the context
                    // need not be an Activity.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uriData = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uriData);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // The answer holds only option=setting; it says nothing about whether the user
                    // changed any permission there.
                    result = PermissionInfo.toJsonStr(new PermissionInfo("setting"));
                    break;
            }
        }

        return result;
    }


    /**
     * Asks for the permissions in FoneConfig.storages when any is missing, then reports at once
     * without waiting for the user. Result is a fresh check, and state is loading while the flag
     * is set and the group is still not granted. Example: a first call with storage missing sets
     * the flag, opens a dialog and returns result false, state loading.
     */
    private String requestFilePermission() {
        if (!checkStoragePer()){
            // The flag keeps repeated grant calls from stacking dialogs; both listener outcomes
            // clear it, so the next grant after a denial opens a fresh dialog.
            if (!FoneConfig.isFileLoading){
                FoneConfig.isFileLoading = true;
                timer.removeCallbacksAndMessages(FoneConfig.storages); // a new dialog: the timers of earlier ones end
                PermissionsUtil.requestPermission(context, new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permissions) {
                        FoneConfig.isFileLoading = false;
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {
                        FoneConfig.isFileLoading = false;
                    }
                }, FoneConfig.storages, false, null);
            }

            // Posted on every call while the group is missing, even when a dialog is already open.
            // It runs at uptime plus 59,000 ms and clears a flag the listener never cleared, so
            // check stops reporting loading. SystemClock.uptimeMillis is the clock postAtTime
            // expects.
            timer.postAtTime(()-> {
                if (FoneConfig.isFileLoading){
                    FoneConfig.isFileLoading = false;
                }
            }, FoneConfig.storages, SystemClock.uptimeMillis() + 59*1000);
        }

        // The check runs again here, so a group already granted skips the request block and comes
        // back true, finished.
        return PermissionInfo.toJsonStr(new PermissionInfo("StoragePermission","grant",String.valueOf(checkStoragePer()),
                (FoneConfig.isFileLoading && !checkStoragePer()) ? "loading" : "finished"));
    }

    /**
     * Same flow as requestFilePermission, for the FoneConfig.contacts group guarded by
     * isContactLoading.
     */
    private String requestContactPermission() {
        if (!checkContactPer()){
            if (!FoneConfig.isContactLoading){
                FoneConfig.isContactLoading = true;
                timer.removeCallbacksAndMessages(FoneConfig.contacts); // a new dialog: the timers of earlier ones end
                PermissionsUtil.requestPermission(context, new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permissions) {
                        FoneConfig.isContactLoading = false;
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {
                        FoneConfig.isContactLoading = false;
                    }
                }, FoneConfig.contacts, false, null);

            }

            timer.postAtTime(()-> {
                if (FoneConfig.isContactLoading){
                    FoneConfig.isContactLoading = false;
                }
            }, FoneConfig.contacts, SystemClock.uptimeMillis() + 59*1000);
        }

        return PermissionInfo.toJsonStr(new PermissionInfo("ContactPermission","grant",String.valueOf(checkContactPer()),
                (FoneConfig.isContactLoading && !checkContactPer()) ? "loading" : "finished"));
    }

    /**
     * Same flow for FoneConfig.phones, guarded by isPhoneLoading and reported under the type
     * CallPermission.
     */
    private String requestPhonePermission() {
        if (!checkPhonePer()){
            if (!FoneConfig.isPhoneLoading){
                FoneConfig.isPhoneLoading = true;
                timer.removeCallbacksAndMessages(FoneConfig.phones); // a new dialog: the timers of earlier ones end
                PermissionsUtil.requestPermission(context, new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permissions) {
                        FoneConfig.isPhoneLoading = false;
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {
                        FoneConfig.isPhoneLoading = false;
                    }
                }, FoneConfig.phones, false, null);

            }

            timer.postAtTime(()-> {
                if (FoneConfig.isPhoneLoading){
                    FoneConfig.isPhoneLoading = false;
                }
            }, FoneConfig.phones, SystemClock.uptimeMillis() + 59*1000);
        }

        return  PermissionInfo.toJsonStr(new PermissionInfo("CallPermission","grant",String.valueOf(checkPhonePer()),
                (FoneConfig.isPhoneLoading && !checkPhonePer()) ? "loading" : "finished"));
    }

    /**
     * Same flow for FoneConfig.sms, guarded by isSmsLoading and reported under the type
     * MessagePermission.
     */
    private String requestSmsPermission() {
        if (!checkSmsPer()){
            if (!FoneConfig.isSmsLoading){
                FoneConfig.isSmsLoading = true;
                timer.removeCallbacksAndMessages(FoneConfig.sms); // a new dialog: the timers of earlier ones end
                PermissionsUtil.requestPermission(context, new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permissions) {
                        FoneConfig.isSmsLoading = false;
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {
                        FoneConfig.isSmsLoading = false;
                    }
                }, FoneConfig.sms, false, null);
            }

            timer.postAtTime(()-> {
                if (FoneConfig.isSmsLoading){
                    FoneConfig.isSmsLoading = false;
                }
            }, FoneConfig.sms, SystemClock.uptimeMillis() + 59*1000);

        }

        return PermissionInfo.toJsonStr(new PermissionInfo("MessagePermission","grant",String.valueOf(checkSmsPer()),
                (FoneConfig.isSmsLoading && !checkSmsPer()) ? "loading" : "finished"));
    }



    /**
     * True only when PermissionUtil.checkPermission passes for every entry in FoneConfig.storages:
     * one false makes the group false, and an empty array gives true. The other three check
     * methods apply the same rule to their own arrays.
     */
    private boolean checkStoragePer(){
        List<Boolean> storageResult = new ArrayList<>();
        for (String s:FoneConfig.storages){
            storageResult.add(PermissionUtil.checkPermission(context, s));
        }
        return !storageResult.contains(false);
    }

    private boolean checkPhonePer(){
        List<Boolean> phoneResults = new ArrayList<>();
        for (String s:FoneConfig.phones){
            phoneResults.add(PermissionUtil.checkPermission(context, s));
        }
        return !phoneResults.contains(false);
    }

    private boolean checkSmsPer(){
        List<Boolean> smsResults = new ArrayList<>();
        for (String s:FoneConfig.sms){
            smsResults.add(PermissionUtil.checkPermission(context, s));
        }
        return !smsResults.contains(false);
    }

    private boolean checkContactPer(){
        List<Boolean> contactResults = new ArrayList<>();
        for (String s:FoneConfig.contacts){
            contactResults.add(PermissionUtil.checkPermission(context, s));
        }
        return !contactResults.contains(false);
    }

}
