package kent.game.assistant.service.accessory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kent.game.assistant.R;
import kent.game.assistant.Utility;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.motion.Motion;
import kent.game.assistant.motion.MotionSender;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.action_interface.SetADBMode;
import kent.game.assistant.service.float_window.FloatWindowManager;
import kent.game.assistant.service.float_window.SettingLayout;
import kent.game.assistant.service.float_window.WZRYBean;

/**
 * Foreground service that owns the accessory link: it reads the accessory's input reports and
 * turns them into cursor moves, setting-layer keys and touches sent through MotionSender.
 */
public class AccessoryService extends Service implements AccessoryCallback, SetADBMode {

    /**
     * Told to the registered handler, with the UsbAccessory as obj, when the accessory opens or
     * closes.
     */
    public static final int MSG_ACCESSORY_OPENED = 1;
    public static final int MSG_ACCESSORY_CLOSED = 2;

    private static final String TAG = "AccessoryService";
    private static final String ACTION_USB_PERMISSION = "com.android.KeNT.USB_PERMISSION";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Commands to the accessory: ADB mode on and off, and CLOSE, which the accessory answers with
     * one byte so that the reader's blocked read returns before the descriptor is closed.
     */
    private static final String CMD_ADB_ON = "ADBON";
    private static final String CMD_ADB_OFF = "ADBOFF";
    private static final String CMD_CLOSE = "CLOSE";

    /**
     * Input reports: a report id, then a USB HID boot keyboard report (modifier, reserved, six
     * usage ids) or a boot mouse report (buttons, dx, dy).
     */
    private static final byte REPORT_KEYBOARD = 1;
    private static final byte REPORT_MOUSE = 2;
    private static final int KEYBOARD_REPORT_SIZE = 9;
    private static final int MOUSE_REPORT_SIZE = 4;

    /**
     * F12 toggles the setting layer.
     */
    private static final byte KEY_SETTING = 0x45;

    private static final int MSG_REOPEN_ACCESSORY = 1;
    private static final int MSG_INPUT = 2;
    private static final int MSG_SHOW_ERROR_TIPS = 3;
    private static final int MSG_CHECK_ADB_MODE = 4;

    private static final int ERROR_TIPS_DELAY = 3000;
    private static final int ADB_MODE_CHECK_INTERVAL = 500;
    private static final int ADB_MODE_CHECKS = 20;
    // Moves of a held button closer together than this many ms are merged by MotionSender.
    private static final int MOVE_INTERVAL = 16;

    public volatile int mActive;
    private int mMouseSensitivity = 10;

    private UsbManager mUsbManager;
    private UsbAccessory mAccessory;
    private ParcelFileDescriptor mFileDescriptor;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private Thread mReader;
    private PendingIntent mPermissionIntent;
    private Handler mAccessoryHandler;
    private final AccessoryHandler mHandler = new AccessoryHandler();
    private MotionSender mMotionSender;
    private Thread mMotionSenderThread;

    private String mGame;
    private boolean mSettingMode;
    private boolean mPerformAction = true;
    private byte[] mKeys = new byte[6];
    private Point mCursor;
    private boolean mCursorShown;
    private boolean mButtonDown;
    private long mDownTime;

    private Listener mADBModeListener;
    private int mADBModeChecks;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "channel_accessory_service", "AccessoryService", NotificationManager.IMPORTANCE_HIGH));
            startForeground(NOTIFICATION_ID, buildNotification(null));
        }

        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mUsbReceiver, filter);
        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);

        // The cursor starts in the middle of the screen.
        mCursor = Utility.getSize();
        mCursor.set(mCursor.x / 2, mCursor.y / 2);

        ActionController.getInstance().registerAccessoryCallback(this);
        openAccessory();
    }

    @Override
    public void onDestroy() {
        closeAccessory(false);
        ActionController.getInstance().registerAccessoryCallback(null);
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(Bitmap gunBitmap) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WelcomeActivity.class), 0);
        return new Notification.Builder(this, "channel_accessory_service")
                .setContentTitle(getString(R.string.message_notification_title, getString(R.string.app_name)))
                .setContentText(getString(R.string.message_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(gunBitmap)
                .setContentIntent(pendingIntent)
                .build();
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openAccessory();
                } else {
                    Log.i(TAG, "Permission denied for accessory");
                }
            } else {
                closeAccessory(false);
            }
        }
    };

    /**
     * Reads the accessory until it closes; each input report goes to the main thread as
     * MSG_INPUT. Other bytes (the answers to commands) are skipped.
     */
    private class Reader implements Runnable {
        private final FileInputStream mInput;

        Reader(FileInputStream input) {
            mInput = input;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[128];
            int len = 0;
            while (mActive == 1 && len >= 0) {
                try {
                    len = mInput.read(buffer);
                } catch (IOException e) {
                    len = -1;
                }
                int size;
                for (int i = 0; i < len; i += size) {
                    size = buffer[i] == REPORT_KEYBOARD ? KEYBOARD_REPORT_SIZE
                            : buffer[i] == REPORT_MOUSE ? MOUSE_REPORT_SIZE : 1;
                    if (size > 1 && i + size <= len) {
                        mHandler.obtainMessage(MSG_INPUT, Arrays.copyOfRange(buffer, i, i + size)).sendToTarget();
                    }
                }
            }
        }
    }

    private class AccessoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REOPEN_ACCESSORY:
                    openAccessory();
                    break;
                case MSG_INPUT:
                    onInput((byte[]) msg.obj);
                    break;
                case MSG_SHOW_ERROR_TIPS:
                    if (!mMotionSender.connected()) {
                        FloatWindowManager.showTipsDialog(AccessoryService.this, getString(R.string.app_name),
                                getString(R.string.string_tip_touch_server), null);
                    }
                    break;
                case MSG_CHECK_ADB_MODE:
                    if (mMotionSender.connected()) {
                        mADBModeListener.onFinish();
                    } else if (++mADBModeChecks >= ADB_MODE_CHECKS) {
                        mADBModeListener.onTimeOut();
                    } else {
                        tryConnect();
                        sendEmptyMessageDelayed(MSG_CHECK_ADB_MODE, ADB_MODE_CHECK_INTERVAL);
                    }
                    break;
            }
        }
    }

    @Override
    public void registerHandler(Handler handler) {
        mAccessoryHandler = handler;
    }

    private void tell(int what) {
        if (mAccessoryHandler != null) {
            mAccessoryHandler.obtainMessage(what, mAccessory).sendToTarget();
        }
    }

    @Override
    public void openAccessory() {
        if (mActive == 1) {
            return;
        }
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories == null) {
            Log.i(TAG, "Accessory not found");
            return;
        }
        mAccessory = accessories[0];
        if (!mUsbManager.hasPermission(mAccessory)) {
            mUsbManager.requestPermission(mAccessory, mPermissionIntent);
            return;
        }
        mFileDescriptor = mUsbManager.openAccessory(mAccessory);
        if (mFileDescriptor == null) {
            // Not back yet (e.g. restarting after a firmware update): try again.
            mHandler.sendEmptyMessageDelayed(MSG_REOPEN_ACCESSORY, 1000);
            Log.i(TAG, "Open Accessory: FAIL - MSG_REOPEN_ACCESSORY");
            return;
        }
        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
        mFileInputStream = new FileInputStream(fd);
        mFileOutputStream = new FileOutputStream(fd);
        mActive = 1;
        mReader = new Thread(new Reader(mFileInputStream));
        mReader.start();
        tell(MSG_ACCESSORY_OPENED);
        tryConnect();
    }

    /**
     * @param disconnectToServer true when UpdateFirmwareService hands the accessory back: it is
     *                           opened again once it is back.
     */
    @Override
    public void closeAccessory(boolean disconnectToServer) {
        if (mActive == 1) {
            // mActive = 0 ends MotionSender's loop and, with the answer to CLOSE, the reader.
            mActive = 0;
            try {
                mFileOutputStream.write(CMD_CLOSE.getBytes());
                mReader.join(500);
                mMotionSenderThread.join(500);
            } catch (IOException | InterruptedException e) {
                Log.i(TAG, "Close Accessory: " + e);
            }
            try {
                mFileInputStream.close();
                mFileOutputStream.close();
                mFileDescriptor.close();
            } catch (IOException e) {
                Log.i(TAG, "Close Accessory: " + e);
            }
            tell(MSG_ACCESSORY_CLOSED);
        }
        if (disconnectToServer) {
            mHandler.sendEmptyMessageDelayed(MSG_REOPEN_ACCESSORY, 1000);
        }
    }

    @Override
    public boolean write(byte[] data) {
        if (mActive != 1) {
            return false;
        }
        try {
            mFileOutputStream.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void startGame(String packageName) {
        mGame = packageName;
        initializeAutoAuxiliaryFire();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void stopGame() {
        mGame = null;
        ActionController.getInstance().hide();
        mCursorShown = false;
    }

    @Override
    public boolean accessoryActive() {
        return mActive == 1;
    }

    @Override
    public void updateSelectedGun(Bitmap gunBitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification(gunBitmap));
        }
    }

    @Override
    public void resumeGameMode(boolean performAction) {
        mPerformAction = performAction;
        mSettingMode = false;
        ActionController.getInstance().hide();
        ActionController.getInstance().setLayout(FloatWindowManager.MOUSE_LAYOUT);
        ActionController.getInstance().show();
        // The new mouse layer is shown: put its cursor where it was.
        ActionController.getInstance().setPosition(mCursor.x, mCursor.y);
        mCursorShown = true;
    }

    @Override
    public void updateFirmware() {
        startService(new Intent(this, UpdateFirmwareService.class));
    }

    @Override
    public void initializeAutoAuxiliaryFire() {
        // Key 39 (off) holds the picker's first slot.
        FloatWindowManager.setAuxiliaryFire(39);
        FloatWindowManager.showAuxiliaryFireLayout(getSharedPreferences(getPackageName() + "_preferences",
                MODE_PRIVATE).getBoolean(getString(R.string.setting_display_auxiliary_fire), true));
    }

    @Override
    public void setMouseSensitivity(int sensitive) {
        mMouseSensitivity = sensitive;
    }

    @Override
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Starts a MotionSender when none is connected or connecting. If it is not connected a few
     * seconds later, an error tip is shown, unless removeErrorTips comes first.
     */
    @Override
    public void tryConnect() {
        mHandler.removeMessages(MSG_SHOW_ERROR_TIPS);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_ERROR_TIPS, ERROR_TIPS_DELAY);
        if (mMotionSenderThread != null && mMotionSenderThread.isAlive()) {
            return;
        }
        mMotionSender = new MotionSender(this);
        mMotionSenderThread = new Thread(mMotionSender);
        mMotionSenderThread.start();
    }

    @Override
    public void removeErrorTips() {
        mHandler.removeMessages(MSG_SHOW_ERROR_TIPS);
    }

    @Override
    public String getChipID() {
        return mAccessory == null ? null : mAccessory.getSerial();
    }

    /**
     * The accessory starts the touch server over ADB; onFinish comes once a MotionSender is
     * connected to it, onTimeOut after ADB_MODE_CHECKS checks without.
     */
    @Override
    public void startSetADBMode(Listener listener) {
        write(CMD_ADB_ON.getBytes());
        listener.onStart();
        mADBModeListener = listener;
        mADBModeChecks = 0;
        tryConnect();
        mHandler.removeMessages(MSG_CHECK_ADB_MODE);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_ADB_MODE, ADB_MODE_CHECK_INTERVAL);
    }

    @Override
    public void exitADBMode(Listener listener) {
        write(CMD_ADB_OFF.getBytes());
        listener.onStart();
        listener.onFinish();
    }

    private void onInput(byte[] report) {
        if (report[0] == REPORT_MOUSE) {
            onMouse(report[1], report[2], report[3]);
            return;
        }
        byte[] keys = Arrays.copyOfRange(report, 3, KEYBOARD_REPORT_SIZE);
        for (byte key : keys) {
            // Only keys that were not down in the report before are presses.
            if (key != 0 && !wasDown(key)) {
                onKeyPressed(key);
            }
        }
        mKeys = keys;
    }

    private boolean wasDown(byte key) {
        for (byte down : mKeys) {
            if (down == key) {
                return true;
            }
        }
        return false;
    }

    private void onKeyPressed(byte key) {
        if (key == KEY_SETTING) {
            if (mSettingMode) {
                resumeGameMode(true);
            } else {
                // Enter the setting layer: the cursor goes with the mouse layer.
                mSettingMode = true;
                ActionController.getInstance().hide();
                mCursorShown = false;
                ActionController.getInstance().setLayout(FloatWindowManager.SETTING_LAYOUT);
                ActionController.getInstance().show();
            }
        } else if (mSettingMode) {
            ActionController.getInstance().setKey(key);
        } else if (mPerformAction) {
            tap(key);
        }
    }

    /**
     * Taps the clicks saved for the game's key in order. A click's interval, in tens of ms, is the
     * wait before the next one; clicks never placed sit at (0, 0) and are skipped.
     */
    private void tap(byte key) {
        List<WZRYBean.ClothingClick> clicks = SettingLayout.loadClicks(this, mGame, key);
        if (clicks == null) {
            return;
        }
        long delay = 0;
        for (final WZRYBean.ClothingClick click : clicks) {
            if (click.x == 0 && click.y == 0) {
                continue;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long downTime = SystemClock.uptimeMillis();
                    touch(downTime, MotionEvent.ACTION_DOWN, click.x, click.y);
                    touch(downTime, MotionEvent.ACTION_UP, click.x, click.y);
                }
            }, delay);
            delay += click.interval * 10;
        }
    }

    private void onMouse(byte buttons, byte dx, byte dy) {
        if (mSettingMode) {
            return;
        }
        Point size = Utility.getSize();
        mCursor.x = Math.max(0, Math.min(size.x, mCursor.x + dx * mMouseSensitivity / 10));
        mCursor.y = Math.max(0, Math.min(size.y, mCursor.y + dy * mMouseSensitivity / 10));
        boolean moved = dx != 0 || dy != 0;
        if (moved && mCursorShown) {
            ActionController.getInstance().setPosition(mCursor.x, mCursor.y);
        } else if (moved) {
            ActionController.getInstance().show(mCursor.x, mCursor.y);
            mCursorShown = true;
        }
        // The left button touches at the cursor.
        boolean down = (buttons & 1) != 0;
        if (down && !mButtonDown) {
            mDownTime = SystemClock.uptimeMillis();
            touch(mDownTime, MotionEvent.ACTION_DOWN, mCursor.x, mCursor.y);
        } else if (down && moved) {
            touch(mDownTime, MotionEvent.ACTION_MOVE, mCursor.x, mCursor.y);
        } else if (!down && mButtonDown) {
            touch(mDownTime, MotionEvent.ACTION_UP, mCursor.x, mCursor.y);
        }
        mButtonDown = down;
    }

    /**
     * Queues a one-pointer motion; moves go through updateMotion so that quick ones merge.
     */
    private void touch(long downTime, int action, int x, int y) {
        ArrayList<Motion.MotionPoint> points = new ArrayList<>();
        points.add(new Motion.MotionPoint(x, y));
        Motion motion = new Motion(downTime, action, points);
        if (action == MotionEvent.ACTION_MOVE) {
            mMotionSender.updateMotion(motion, MOVE_INTERVAL);
        } else {
            mMotionSender.addMotion(motion);
        }
    }
}
