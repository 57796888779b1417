/*
 * Runs the floating window as a service. On creation it starts in the foreground on Android 8 and
 * later, registers itself with ActionController as the float window callback, and creates the
 * window through FloatWindowManager. Some callback methods call FloatWindowManager directly on the
 * caller's thread; the key, gun indicator, auxiliary fire, control panel, adjust value and colour
 * inversion calls instead post a message that FloatWindowHandler handles on the thread that
 * created it. The message-posting calls need onCreate to have run so that mHandler exists, and
 * onDestroy clears the registration and removes the window.
 */
package kent.game.assistant.service.float_window;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import java.lang.ref.SoftReference;

import kent.game.assistant.R;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.ActionController;

public class FloatWindowService extends Service implements FloatWindowCallback {

    /**
     * Message codes that handleMessage switches on; each one maps to a single FloatWindowManager
     * call.
     */
    public final static int MSG_SHOW_COLOR_INVERSION_IMAGE = 1;

    public final static int MSG_SHOW_AF_ADJUST_VALUE = 2;

    public final static int MSG_SET_KEY = 3;

    public final static int MSG_SHOW_GUN_INDICATE = 4;

    public final static int MSG_HIDE_GUN_INDICATE = 5;

    public final static int MSG_SET_AUXILIARY_FIRE_DISPLAY = 6;

    public final static int MSG_SHOW_CONTROL_PANEL = 7;

    public final static int MSG_HIDE_CONTROL_PANEL = 8;

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8 a notification needs a channel, and startForeground ties the running
        // service to this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知
            Intent notificationIntent = new Intent(this, WelcomeActivity.class);

            // Tapping the notification opens WelcomeActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // 前台服务的通知渠道
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = "channel_accessory_service";
            String description = "AccessoryService";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(id, description, importance);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every onCreate.
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(1, new Notification.Builder(this, id)
                    .setContentTitle(getString(R.string.message_notification_title, getString(R.string.app_name)))
                    .setContentText(getString(R.string.message_notification_text))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentIntent(pendingIntent)
                    .build());
        }

        // 注册回调
        ActionController.getInstance().registerFloatWindowCallback(this);

        // onCreate runs on the main thread, so the handler is bound to the main looper and every
        // posted message is handled there.
        mHandler = new FloatWindowHandler(new SoftReference<>(this));
        FloatWindowManager.createFloatWindow(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The registration is cleared before the window is removed.
        ActionController.getInstance().registerFloatWindowCallback(null);
        // 移除悬浮窗
        FloatWindowManager.removeAttachFloatWindow();
    }

    @Override
    public void hide() {
        // hide, show, setPosition, setLayout and setGame call FloatWindowManager on whatever
        // thread the caller uses, unlike the methods that post messages.
        FloatWindowManager.hide();
    }

    @Override
    public void show() {
        FloatWindowManager.show();
    }

    @Override
    public void show(int x, int y) {
        FloatWindowManager.show(x, y);
    }

    @Override
    public void setPosition(int x, int y) {
        FloatWindowManager.setPosition(x, y);
    }

    @Override
    public void setLayout(int style) {
        FloatWindowManager.setLayout(style);
    }

    @Override
    public void setKey(byte key) {
        // 设置钥码
        Message msgSetKey = Message.obtain();
        msgSetKey.what = MSG_SET_KEY;
        // The byte is boxed into obj and unboxed again by the (byte) cast in handleMessage.
        msgSetKey.obj = key;
        mHandler.sendMessage(msgSetKey);
    }

    @Override
    public void setGame(String game) {
       FloatWindowManager.setGame(game);
    }

    @Override
    public void showControlPanel() {
        // Empty messages carry only the code, because handleMessage needs no data for these.
        mHandler.sendEmptyMessage(MSG_SHOW_CONTROL_PANEL);
    }

    @Override
    public void hideControlPanel() {
        mHandler.sendEmptyMessage(MSG_HIDE_CONTROL_PANEL);
    }

    @Override
    public void showGunIndicate(Point point, int gunID, int key) {
        Message msgShowGunIndicate = Message.obtain();
        msgShowGunIndicate.what = MSG_SHOW_GUN_INDICATE;
        // gunID goes in arg1 and key in arg2; handleMessage passes them on in that order.
        msgShowGunIndicate.arg1 = gunID;
        msgShowGunIndicate.arg2 = key;
        // point travels in obj and is cast back to Point on the handler thread.
        msgShowGunIndicate.obj = point;
        mHandler.sendMessage(msgShowGunIndicate);
    }

    @Override
    public void hideGunIndicate() {
        mHandler.sendEmptyMessage(MSG_HIDE_GUN_INDICATE);
    }

    @Override
    public void setAuxiliaryFireDisplay(boolean display) {
        Message msgSetAuxiliaryFireDisplay = Message.obtain();
        msgSetAuxiliaryFireDisplay.what = MSG_SET_AUXILIARY_FIRE_DISPLAY;
        // Boxed to Boolean like the key above and unboxed by the (boolean) cast.
        msgSetAuxiliaryFireDisplay.obj = display;
        mHandler.sendMessage(msgSetAuxiliaryFireDisplay);
    }

    @Override
    public void showColorInversionImage(Bitmap bitmap) {
        // 显示颜色变换
        Message msgShowColorInversionImage = Message.obtain();
        msgShowColorInversionImage.what = MSG_SHOW_COLOR_INVERSION_IMAGE;
        // obj holds a reference to the same Bitmap, not a copy.
        msgShowColorInversionImage.obj = bitmap;
        mHandler.sendMessage(msgShowColorInversionImage);
    }

    @Override
    public void showAFAdjustValue(String value) {
        Message msgShowAFAdjustValue = Message.obtain();
        msgShowAFAdjustValue.what = MSG_SHOW_AF_ADJUST_VALUE;
        msgShowAFAdjustValue.obj = value;
        mHandler.sendMessage(msgShowAFAdjustValue);
    }

    @Override
    public void guideUser(int concern) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    /**
     * A static class keeps no implicit reference to the service; each message is forwarded to a
     * static FloatWindowManager method.
     */
    private static class FloatWindowHandler extends Handler {

        private SoftReference<FloatWindowService> mContext;

        FloatWindowHandler(SoftReference<FloatWindowService> context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes not listed fall to default and are ignored.
            switch (msg.what) {
                case MSG_SHOW_COLOR_INVERSION_IMAGE:
                    FloatWindowManager.showColorInversionImage((Bitmap) msg.obj);
                    break;
                case MSG_SHOW_AF_ADJUST_VALUE:
                    FloatWindowManager.showAFAdjustValue((String) msg.obj);
                    break;
                case MSG_SET_KEY:
                    FloatWindowManager.setKey((byte) msg.obj);
                    break;
                case MSG_SHOW_GUN_INDICATE:
                    FloatWindowManager.showGunIndicate((Point) msg.obj,
                            msg.arg1,
                            msg.arg2);
                    break;
                case MSG_HIDE_GUN_INDICATE:
                    FloatWindowManager.hideGunIndicate();
                    break;
                case MSG_SET_AUXILIARY_FIRE_DISPLAY:
                    FloatWindowManager.setAuxiliaryFireDisplay((boolean) msg.obj);
                    break;
                case MSG_SHOW_CONTROL_PANEL:
                    FloatWindowManager.showControlPanel();
                    break;
                case MSG_HIDE_CONTROL_PANEL:
                    FloatWindowManager.hideControlPanel();
                    break;
                default:
            }

        }

    }

}
