/*
 * Flashes new firmware onto a USB accessory over Android Open Accessory and then closes the link.
 * Creation finds the first attached accessory, asks for USB permission if needed, and opens it
 * either after a delay or from the permission broadcast. A reader thread copies each incoming
 * reply into a shared buffer and wakes the waiting writer, so every command is a write followed by
 * a timed wait for a reply whose first byte must be zero. The upgrade runs on its own thread:
 * erase the chip, send the firmware file in numbered chunks, then send RESET, close the streams
 * and stop the service.
 */
package kent.game.assistant.service.accessory;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import kent.game.assistant.GameAssistantApplication;
import kent.game.assistant.R;
import kent.game.assistant.UpdateFirmwareActivity;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.ActionController;

public class UpdateFirmwareService extends Service {
    public UpdateFirmwareService() {
    }

    private UsbManager mUsbManager;
    private UsbAccessory mAccessory;
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Command names go over the wire as the bytes of these strings; WRITE's length also sets where
     * the address and size fields start in each program packet.
     */
    private static final String CMD_Erase = "ERASE";
    private static final String CMD_Write = "WRITE";
    private static final String CMD_Reset = "RESET";
    private final String ACTION_USB_PERMISSION = "com.android.KeNT.USB_UPDATE_PERMISSION";
    /**
     * Message codes for AccessoryHandler; delayed messages are how the retry, polling and closing
     * steps are spaced out.
     */
    private final int MSG_REOPEN_ACCESSORY = 1;
    private final int MSG_SUCCESS = 2;
    private final int MSG_UPGRADE = 3;
    private final int MSG_PREPARE_UPGRADE = 4;
    private AccessoryHandler mHandler = new AccessoryHandler();
    /**
     * Set to 1 once the accessory streams are open; openAccessory returns at once while it is 1,
     * so a second open does not start another reader thread.
     */
    private int mActive = 0;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    /**
     * Holds the latest reply from the reader thread, and its monitor is what waitRespond waits on;
     * only the first byte is checked as a status.
     */
    private byte[] rxBuffer = new byte[128];
    /**
     * Chosen by onStartCommand: false when the start intent asks for a firmware check, so the
     * upgrade waits until a later start command sets it to true.
     */
    private boolean canStart;
    /**
     * Length of the latest reply; write sets it to 0 and the reader thread sets it, so 0 means no
     * reply yet. It is volatile because two threads touch it.
     */
    volatile int rxLen = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // The same action string is both the permission result broadcast and a filter action
        // below, so the grant arrives in mUsbReceiver.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);
        // A null list means no accessory is attached; the service then stays idle and nothing
        // opens it.
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories == null) {
            Log.i("AccessoryService", "Accessory not found");
            return;
        }
        mAccessory = accessories[0];
        // With permission already held, opening waits 3 seconds through MSG_REOPEN_ACCESSORY;
        // without it, opening happens only when the grant broadcast arrives.
        if (mUsbManager.hasPermission(mAccessory)) {
            WelcomeActivity.setProgressDecr(this, getString(R.string.string_firmware_upgrade_mode));
            mHandler.sendEmptyMessageDelayed(MSG_REOPEN_ACCESSORY, 3000);
        } else {
            mUsbManager.requestPermission(mAccessory, permissionIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra defaults to false, so a start intent without it allows the upgrade to start
        // right away.
        if (intent.getBooleanExtra("NEED_CHECK_FIRMWARE", false)) {
            canStart = false;
        } else {
            canStart = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    synchronized (this) {
                        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                        // A denied permission is only logged; the accessory is never opened and no
                        // upgrade runs.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.i("AccessoryService", "Permission granted for accessory " + accessory);
                            if (mAccessory != null) {
                                WelcomeActivity.setProgressDecr(UpdateFirmwareService.this, getString(R.string.string_firmware_upgrade_mode));
                                openAccessory();
                            } else {
                                WelcomeActivity.setProgressDecr(UpdateFirmwareService.this, getString(R.string.string_firmware_upgrade_mode_fail));
                            }
                        } else {
                            Log.i("AccessoryService", "Permission denied for accessory");
                        }
                    }
                    break;
                // Detaching shows the failure text, but the streams and the service are left as
                // they are.
                case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                    WelcomeActivity.setProgressDecr(UpdateFirmwareService.this, getString(R.string.string_firmware_upgrade_fail));
                    break;
            }
        }
    };
    Runnable runnableRead = new Runnable() {
        @Override
        public void run() {
            byte[] localReadBuffer = new byte[128];
            int len;
            // Runs until read fails or reports end of stream, which happens when close shuts the
            // streams or the accessory goes away.
            while (true) {
                try {
                    len = mFileInputStream.read(localReadBuffer);
                } catch (IOException e) {
                    break;
                }
                if (len < 0) {
                    break;
                }
                // The copy and rxLen are set under the rxBuffer lock before notify, so waitRespond
                // sees the full reply once it wakes.
                synchronized (rxBuffer) {
                    System.arraycopy(localReadBuffer, 0, rxBuffer, 0, len);
                    rxLen = len;
                    rxBuffer.notify();
                }
                // Each received byte is logged as two hex digits and a comma, e.g. bytes 0 and 255
                // become "00,ff,".
                if (len > 0) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        s.append(String.format("%02x,", localReadBuffer[i]));
                    }
                    Log.d("AccessoryService", s.toString());
                }
            }
        }
    };

    public void openAccessory() {
        if (mActive == 1) {
            return;
        }
        // Closes the accessory link held by ActionController first, without telling the server, so
        // this service can open the same accessory.
        ActionController.getInstance().closeAccessory(false);
        mFileDescriptor = mUsbManager.openAccessory(mAccessory);
        // A failed open is retried every second through the handler until it works.
        if (mFileDescriptor == null) {
            mHandler.sendEmptyMessageDelayed(MSG_REOPEN_ACCESSORY, 1000);
            Log.i("AccessoryService", "Open Accessory: FAIL - MSG_REOPEN_ACCESSORY");
            return;
        }
        Log.i("AccessoryService", "Manufacturer2:" + mAccessory.getManufacturer());
        Log.i("AccessoryService", "Model2:" + mAccessory.getModel());
        Log.i("AccessoryService", "Version2:" + mAccessory.getVersion());
        Log.i("AccessoryService", "ModelPermission2: " + mUsbManager.hasPermission(mAccessory));
        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
        mActive = 1;
        new Thread(runnableRead).start();
        // When a check was requested, a CHECK_FIRMWARE broadcast names the manufacturer for the
        // accessory's version string; an unknown version is logged and the broadcast goes out
        // without that extra.
        if (canStart) {
            mHandler.sendEmptyMessageDelayed(MSG_UPGRADE, 2000);
        } else {
            Intent intent = new Intent("com.android.KeNT.CHECK_FIRMWARE");
            if (Objects.equals(mAccessory.getVersion(), "1.0")) {
                intent.putExtra("MANUFACTURER", getString(R.string.default_aoa1_0_active_and_iap_manufacturer));
            } else if (Objects.equals(mAccessory.getVersion(), "2.0")) {
                intent.putExtra("MANUFACTURER", getString(R.string.default_aoa2_0_active_and_iap_manufacturer));
            } else if (Objects.equals(mAccessory.getVersion(), "2.3")) {
                intent.putExtra("MANUFACTURER", getString(R.string.default_aoa2_3_active_and_iap_manufacturer));
            } else if (Objects.equals(mAccessory.getVersion(), "2.1")) {
                intent.putExtra("MANUFACTURER", "BLE_AGPG4");
            } else if (Objects.equals(mAccessory.getVersion(), "2.2")) {
                intent.putExtra("MANUFACTURER", "BLE_AGPG5");
            } else if (Objects.equals(mAccessory.getVersion(), "2.4")) {
                intent.putExtra("MANUFACTURER", "BLE_AGP3X");
            } else if (Objects.equals(mAccessory.getVersion(), "2.5")) {
                intent.putExtra("MANUFACTURER", "BLE_AGP4X");
            } else if (Objects.equals(mAccessory.getVersion(), "2.6")) {
                intent.putExtra("MANUFACTURER", "BLE_AGP5X");
            }else {
                Log.d("UpdateFirmwareService", "IAP AOA Version错误");
            }
            sendBroadcast(intent);
            // MSG_PREPARE_UPGRADE polls canStart every 500 ms, so the upgrade starts only after a
            // later start command clears the check flag.
            mHandler.sendEmptyMessage(MSG_PREPARE_UPGRADE);
        }
    }

    /**
     * Created in a field initializer, so it runs on the thread that built the service; every
     * delayed step above runs there.
     */
    private class AccessoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REOPEN_ACCESSORY:
                    openAccessory();
                    break;
                case MSG_SUCCESS:
                    closeAccessory();
                    break;
                case MSG_UPGRADE:
                    startUpgrade();
                    break;
                case MSG_PREPARE_UPGRADE:
                    if (canStart) {
                        startUpgrade();
                    } else {
                        sendEmptyMessageDelayed(MSG_PREPARE_UPGRADE, 500);
                    }
                    break;
            }
        }
    }

    /**
     * updateMcu blocks on replies for up to 500 ms per command, so it runs on a new thread; on
     * success the close is delayed 2 seconds after the completed text is shown.
     */
    void startUpgrade() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateMcu()) {
                    WelcomeActivity.setProgressDecr(UpdateFirmwareService.this, getString(R.string.string_firmware_upgrade_completed));
                    mHandler.sendEmptyMessageDelayed(MSG_SUCCESS, 2000);
                } else {
                    WelcomeActivity.setProgressDecr(UpdateFirmwareService.this, getString(R.string.string_firmware_upgrade_fail));
                }
            }
        }).start();
    }

    /**
     * RESET is written before the streams close, since the write needs the open output stream;
     * ActionController is then told to close with disconnectToServer true, and the service stops
     * itself.
     */
    void closeAccessory() {
        reset();
        ActionController.getInstance().closeAccessory(true);
        if (GameAssistantApplication.Activity instanceof UpdateFirmwareActivity) {
            GameAssistantApplication.Activity.finish();
        }
        synchronized (runnableRead) {
            runnableRead.notify();
        }

        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
            }
        }

        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
            }
        }

        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
            }
        }
        stopService(new Intent(this, UpdateFirmwareService.class));
    }

    void reset() {
        write(CMD_Reset);
    }

    void write(byte[] buffer, int offset, int count) {
        // The reply to this write can come before waitRespond waits, so the last reply is
        // cleared first.
        rxLen = 0;
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.write(buffer, offset, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the reply length, or 0 if nothing came within timeout milliseconds or the wait was
     * interrupted; the wait is skipped when a reply already arrived after the last write.
     */
    int waitRespond(int timeout) {
        synchronized (runnableRead) {
            runnableRead.notify();
        }
        synchronized (rxBuffer) {
            try {
                if (rxLen == 0) {
                    rxBuffer.wait(timeout);
                }
            } catch (InterruptedException e) {
                return 0;
            }
        }
        return rxLen;
    }

    void write(String command) {
        // Uses the platform default charset; the command names are plain ASCII.
        byte[] bytes = command.getBytes();
        write(bytes, 0, bytes.length);
    }

    /**
     * Each packet is "WRITE", a two-byte address (high byte first), a one-byte length, then the
     * data. For 100 code bytes that is three packets: 48 bytes at 0x0, 48 at 0x30 and 4 at 0x60,
     * each of 56 or fewer bytes. Any missing reply or non-zero status byte stops the transfer and
     * returns false.
     */
    boolean program(byte[] code) {
        byte[] packet = new byte[64];
        int addr = 0;
        int length = code.length;

        System.arraycopy(CMD_Write.getBytes(), 0, packet, 0, CMD_Write.length());
        while (length > 0) {
            int i;
            int len = length;
            // at most 48 payload bytes per packet
            if (len > 48) {
                len = 48;
            }
            // addr is the running offset into code and advances as bytes are copied, so it is both
            // the device address and the read position.
            length -= len;
            packet[CMD_Write.length()] = (byte) (addr >> 8);
            packet[CMD_Write.length() + 1] = (byte) (addr);
            packet[CMD_Write.length() + 2] = (byte) (len);
            Log.d("AccessoryService", (String.format("addr=%x", addr)));
            for (i = 0; i < len; i++) {
                packet[CMD_Write.length() + 3 + i] = code[addr++];
            }
            write(packet, 0, CMD_Write.length() + 3 + len);
            if (waitRespond(500) <= 0) {
                return false;
            }
            // The reply is read from rxBuffer without its lock, right after waitRespond returns.
            if (rxBuffer[0] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Succeeds only when a reply arrives within 500 ms and its first byte is 0.
     */
    boolean eraseAll() {
        WelcomeActivity.setProgressDecr(this, getString(R.string.string_firmware_erassing));
        write(CMD_Erase);
        if (waitRespond(500) <= 0) {
            return false;
        }
        return rxBuffer[0] == 0;
    }

    boolean updateMcu() {
        InputStream stream;
        byte[] codes;
        // The firmware image is read whole from a fixed file in the app's private files directory;
        // if it is missing, unreadable or not a plain file, the method returns false without
        // contacting the device.
        File firmwareFile = new File(getFilesDir().getAbsolutePath() + "/updateFile/update.bin");
        if (firmwareFile.exists() && firmwareFile.canRead() && firmwareFile.isFile()) {
            try {
                stream = new FileInputStream(firmwareFile);
                // The buffer size comes from available(), which for a local file is the number of
                // bytes left to read.
                codes = new byte[stream.available()];
                stream.read(codes);
                stream.close();
                // Programming runs only after a good erase; an erase failure shows its own text
                // and falls through to return false.
                if (eraseAll()) {
                    WelcomeActivity.setProgressDecr(this, getString(R.string.string_upgrading_firmware));
                    return program(codes);
                } else {
                    WelcomeActivity.setProgressDecr(this, getString(R.string.string_firmware_erass_fail));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Shuts the streams and descriptor without sending RESET or stopping the service; closing the
     * input stream ends the reader thread's loop. Each close ignores its IOException so the rest
     * still run.
     */
    void close() {
        synchronized (runnableRead) {
            runnableRead.notify();
        }

        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
            }
        }

        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
            }
        }
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // The streams close before the receiver is unregistered; unregisterReceiver is safe here
        // because onCreate always registers it first.
        close();
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only through start commands.
        return null;
    }

}
