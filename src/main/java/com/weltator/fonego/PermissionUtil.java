package com.weltator.fonego;

import android.content.Context;

import com.github.dfqin.grantor.PermissionsUtil;

public class PermissionUtil {
    /**
     * @return true when the permission is granted to this app
     */
    public static boolean checkPermission(Context context, String permission) {
        return PermissionsUtil.hasPermission(context, permission);
    }
}
