package kent.game.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.PermissionManager;

/**
 * The launcher: shows progress while it checks for an update, starts the services and waits for
 * the accessory, then opens the game list.
 */
public class WelcomeActivity extends Activity {

    private Handler mHandler = new AccessoryHandler();
    /**
     * Set once the firmware update starts; the accessory that opens after it is the flashed one.
     */
    private boolean mFirmwareUpdating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.textView_progress)).setText(R.string.string_checking_update);

        if (!PermissionManager.getInstance().checkFloatWindowPermission(this)) {
            PermissionManager.getInstance().applyFloatWindowPermission(this);
        }
        UpdateManager.getInstance().checkUpdate(this, null);
    }

    /**
     * Shows text on the progress line of the activity in front, from any thread.
     */
    public static void setProgressDecr(Context context, final String text) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = GameAssistantApplication.Activity;
                TextView progress = activity == null ? null
                        : (TextView) activity.findViewById(R.id.textView_progress);
                if (progress != null) {
                    progress.setText(text);
                }
            }
        });
    }

    /**
     * Starts the services and waits for the accessory; called from UpdateManager's worker thread
     * too.
     */
    public void checkConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textView_progress)).setText(R.string.string_waiting_accessory);
                ActionController.getInstance().startService(WelcomeActivity.this, mHandler);
            }
        });
    }

    /**
     * An accessory attached while the app waits opens at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            ActionController.getInstance().openAccessory();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, grantResults);
    }

    private class AccessoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != AccessoryService.MSG_ACCESSORY_OPENED) {
                return;
            }
            UsbAccessory accessory = (UsbAccessory) msg.obj;
            UpdateManager updateManager = UpdateManager.getInstance();
            int version = 0;
            try {
                version = Integer.parseInt(accessory.getVersion());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            updateManager.setLocalFirmwareVersion(version, accessory.getManufacturer());
            if (!mFirmwareUpdating && updateManager.getServerFirmwareVersion() > version) {
                mFirmwareUpdating = true;
                updateManager.updateFirmware();
            } else {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish();
            }
        }
    }
}
