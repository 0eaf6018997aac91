package com.weltator.fonego;

import android.Manifest;

/**
 * The runtime permissions of each group, as the manifest asks for them, and whether a grant is under way.
 */
public class FoneConfig {
    public static volatile boolean isContactLoading;
    public static volatile boolean isPhoneLoading;
    public static volatile boolean isSmsLoading;
    public static volatile boolean isFileLoading;

    public static String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS};
    public static String[] phones = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
    public static String[] sms = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    public static String[] storages = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
