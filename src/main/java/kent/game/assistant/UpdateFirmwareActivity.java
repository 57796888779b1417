package kent.game.assistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import kent.game.assistant.service.accessory.UpdateFirmwareService;
import kent.game.assistant.service.float_window.PermissionManager;

/**
 * Started by the accessory in upgrade mode: UpdateFirmwareService reports its manufacturer, the
 * update server's firmware for it is offered, and the flash finishes this activity.
 */
public class UpdateFirmwareActivity extends Activity {

    private final BroadcastReceiver mCheckFirmwareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateManager.getInstance().checkUpdate(UpdateFirmwareActivity.this,
                    intent.getStringExtra("MANUFACTURER"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.textView_progress)).setText(R.string.string_checking_update);

        registerReceiver(mCheckFirmwareReceiver, new IntentFilter("com.android.KeNT.CHECK_FIRMWARE"));
        Intent intent = new Intent(this, UpdateFirmwareService.class);
        intent.putExtra("NEED_CHECK_FIRMWARE", true);
        startService(intent);
    }

    /**
     * The firmware is downloaded: starting the service without NEED_CHECK_FIRMWARE lets it flash.
     */
    public void updateFirmware() {
        startService(new Intent(this, UpdateFirmwareService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCheckFirmwareReceiver);
        super.onDestroy();
    }
}
