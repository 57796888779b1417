package kent.game.assistant.service.float_window;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import kent.game.assistant.UpdateManager;
import kent.game.assistant.service.float_window.rom.RomUtils;
import kent.game.assistant.service.float_window.rom.VIVOUtils;

/**
 * Checks and asks for the storage and float-window permissions.
 */
public class PermissionManager {

    /**
     * The request code of the storage permission; the activity's onRequestPermissionsResult
     * hands a grant to UpdateManager.onFileRequestPermissionsCallBack.
     */
    public static final int REQUEST_CODE_FILE = 1;

    private static PermissionManager sInstance;

    public static PermissionManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionManager();
        }
        return sInstance;
    }

    /**
     * True when the app may write to storage; else it asks for it, if context is an activity.
     */
    public boolean appFile(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FILE);
        }
        return false;
    }

    /**
     * Called by the activities' onRequestPermissionsResult: a granted storage permission goes on
     * with the download that asked for it.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_FILE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            UpdateManager.getInstance().onFileRequestPermissionsCallBack();
        }
    }

    public boolean checkFloatWindowPermission(Context context) {
        if (RomUtils.checkIsVivoRom()) {
            return VIVOUtils.checkFloatWindowPermission(context);
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void applyFloatWindowPermission(Context context) {
        if (RomUtils.checkIsVivoRom()) {
            VIVOUtils.applyPermission(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
