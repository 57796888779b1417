/*
 * Process-wide singleton that starts and stops the float window and accessory services and relays
 * calls to them through the callbacks set by registerFloatWindowCallback and
 * registerAccessoryCallback. Each relay method checks its callback first and does nothing, or
 * returns false or null, when none is registered, so such calls are dropped rather than failing.
 * startService also records the context and the accessory Handler, which is handed to the
 * accessory callback when it registers or when a handler of a different class replaces it.
 */
package kent.game.assistant.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;

import kent.game.assistant.MainActivity;
import kent.game.assistant.service.accessory.AccessoryCallback;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.action_interface.SetADBMode;
import kent.game.assistant.service.float_window.FloatWindowCallback;
import kent.game.assistant.service.float_window.FloatWindowService;

public class ActionController {

    private FloatWindowCallback mFloatWindowCallback;
    private AccessoryCallback mAccessoryCallback;
    /**
     * Public and also read through getAccessoryHandler; it is kept across startService calls and
     * cleared only by stopService from a MainActivity.
     */
    public Handler mAccessoryHandler;
    private Context mContext;

    public static ActionController getInstance() {
        return InstanceHolder.sInstance;
    }

    public Context getContext() {return mContext;}

    /**
     * Starts both services on every call; from Android 8.0 (API 26) startForegroundService is used
     * because plain background service starts are restricted there, and each started service must
     * then call startForeground promptly.
     */
    public void startService(Context context, Handler accessoryHandler) {
        mContext = context;

        Intent floatWindowService = new Intent(context, FloatWindowService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(floatWindowService);
        } else {
            context.startService(floatWindowService);
        }

        Intent accessoryService = new Intent(context, AccessoryService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(accessoryService);
        } else {
            context.startService(accessoryService);
        }

        // An already registered accessory callback is switched to the new handler only when its
        // class differs from the stored one; a new handler of the same class is stored but not
        // passed to the callback.
        if (mAccessoryHandler != null && mAccessoryCallback != null) {
            if (mAccessoryHandler.getClass() != accessoryHandler.getClass())
                mAccessoryCallback.registerHandler(accessoryHandler);
        }
        mAccessoryHandler = accessoryHandler;

    }

    /**
     * Only the context that last called startService can stop the services, so a stop request from
     * any other context is ignored; the handler is dropped only when that context is a
     * MainActivity.
     */
    public void stopService(Context context) {
        if (mContext == context) {
            context.stopService(new Intent(context, AccessoryService.class));
            context.stopService(new Intent(context, FloatWindowService.class));
            if (context instanceof MainActivity) {
                mAccessoryHandler = null;
            }
        }
    }

    public void resumeGameMode(boolean pause) {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.resumeGameMode(pause);
    }

    /**
     * Replaces any earlier float window callback; passing null turns every float window relay into
     * a no-op.
     */
    public void registerFloatWindowCallback(FloatWindowCallback callback) {
        mFloatWindowCallback = callback;
    }

    public void registerAccessoryCallback(AccessoryCallback callback) {
        mAccessoryCallback = callback;
        // Passes the current handler, which is null if startService has not run yet. A null
        // callback unregisters the stopped service.
        if (callback != null)
            mAccessoryCallback.registerHandler(mAccessoryHandler);
    }

    public void callGuide(int resId) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.guideUser(resId);
    }

    public void show() {
        if (mFloatWindowCallback != null)
            mFloatWindowCallback.show();
    }

    public void show(int width, int height) {
        if (mFloatWindowCallback != null)
            mFloatWindowCallback.show(width, height);
    }

    public void hide() {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.hide();
    }

    public void setPosition(int x, int y) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.setPosition(x, y);
    }

    public void setLayout(int layout) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.setLayout(layout);
    }

    public void setKey(byte key) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.setKey(key);
    }

    public void showControlPanel() {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.showControlPanel();
    }

    public void hideControlPanel() {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.hideControlPanel();
    }

    public void showGunIndicate(Point point, int gunID, int key) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.showGunIndicate(point, gunID, key);
    }

    public void hideGunIndicate() {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.hideGunIndicate();
    }

    /**
     * Needs both callbacks: the float window is given the activity name before the accessory side
     * starts the game, and if either is missing neither call is made.
     */
    public void startGame(String activityName) {
        if (mAccessoryCallback == null || mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.setGame(activityName);
        mAccessoryCallback.startGame(activityName);
    }

    public void stopGame() {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.stopGame();
    }

    /**
     * Returns false without writing when no accessory callback is registered, otherwise the
     * callback's own result.
     */
    public boolean write(byte[] buffer) {
        if (mAccessoryCallback == null)
            return false;
        return mAccessoryCallback.write(buffer);
    }

    public void tryConnect() {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.tryConnect();
    }

    public void openAccessory() {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.openAccessory();
    }

    public void closeAccessory(boolean recover) {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.closeAccessory(recover);
    }

    public void updateFirmware() {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.updateFirmware();
    }

    public boolean accessoryActive() {
        if (mAccessoryCallback == null)
            return false;

        return mAccessoryCallback.accessoryActive();
    }

    public Handler getAccessoryHandler() {
        return mAccessoryHandler;
    }

    public void setMouseSensitivity(int diff) {
        if (mAccessoryCallback == null)
            return;
        mAccessoryCallback.setMouseSensitivity(diff);
    }

    public void setAuxiliaryFireDisplay(boolean display) {
        if (mFloatWindowCallback == null)
            return;
        mFloatWindowCallback.setAuxiliaryFireDisplay(display);
    }

    /**
     * Returns the accessory callback itself when it also implements SetADBMode, otherwise null,
     * including when no callback is registered.
     */
    public SetADBMode getADBModeSetter() {
        if (mAccessoryCallback instanceof SetADBMode)
            return (SetADBMode) mAccessoryCallback;
        return null;
    }

    /**
     * Yields null when no accessory callback is registered, so callers must check before using the
     * id.
     */
    public String getChipID() {
        if (mAccessoryCallback == null)
            return null;
        else
            return mAccessoryCallback.getChipID();
    }

    public boolean isLandscape() {
        if (mAccessoryCallback == null)
            return false;
        else
            return mAccessoryCallback.isLandscape();
    }

    public void updateSelectedGun(Bitmap selectedBitmap) {
        if (mAccessoryCallback != null)
            mAccessoryCallback.updateSelectedGun(selectedBitmap);
    }

    public void initializeAutoAuxiliaryFire() {
        if (mAccessoryCallback != null)
            mAccessoryCallback.initializeAutoAuxiliaryFire();
    }

    public void showColorInversionImage(Bitmap colorInversionBit) {
        if (mFloatWindowCallback != null)
            mFloatWindowCallback.showColorInversionImage(colorInversionBit);
    }

    public void removeErrorTips() {
        if (mAccessoryCallback != null)
            mAccessoryCallback.removeErrorTips();
    }

    public void showAFAdjustValue(String value) {
        if (mFloatWindowCallback != null)
            mFloatWindowCallback.showAFAdjustValue(value);
    }

    /**
     * Holder idiom: sInstance is created when getInstance first touches this class, and JVM class
     * initialisation makes that creation happen once across threads.
     */
    private static class InstanceHolder {

        private static final ActionController sInstance = new ActionController();
    }
}
