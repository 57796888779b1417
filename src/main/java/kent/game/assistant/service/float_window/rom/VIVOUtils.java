/*
 * Static helpers for a device-specific floating-window permission and for the status bar height.
 * The check reads this app's row from a system content provider, and applyPermission opens the
 * permission screen for the app.
 */
package kent.game.assistant.service.float_window.rom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class VIVOUtils {

    public static boolean checkFloatWindowPermission(Context context) {
        final Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission"
                + File.separator + "float_window_apps");
        // Filters the provider's rows by this app's package name; only the first matching row is
        // read.
        final Cursor cursor = context.getContentResolver().query(uri, null,
                "pkgname='" + context.getPackageName() + "'", null, null, null);
        if (cursor == null) {
            return false;
        }
        // No row for the app yet counts as not granted too.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        int currentmode = cursor.getInt(cursor.getColumnIndex("currentmode"));
        cursor.close();
        // Only a currentmode of 0 counts as granted; any other value returns false.
        return currentmode == 0;
    }

    public static void applyPermission(Context context) {
        Intent intent = new Intent("permission.intent.action.softPermissionDetail");
        intent.putExtra("packagename", context.getPackageName());
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int getStatusBarHeight(Context context) {
        // This value is kept only if the lookup throws; a missing resource gives 0 instead.
        int result = 84;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            } else {
                result = 0;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

}
