package kent.game.assistant.service.accessory;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;

import kent.game.assistant.service.action_interface.SetADBMode;

/**
 * The accessory link. Smallest compiling form; finished under its own issue.
 */
public class AccessoryService extends Service implements AccessoryCallback, SetADBMode {

    /**
     * Told to the registered handler, with the UsbAccessory as obj, when the accessory opens or
     * closes.
     */
    public static final int MSG_ACCESSORY_OPENED = 1;
    public static final int MSG_ACCESSORY_CLOSED = 2;

    public volatile int mActive;

    int mMouseSensitivity = 10;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void registerHandler(Handler handler) {
    }

    @Override
    public void openAccessory() {
    }

    @Override
    public void closeAccessory(boolean disconnectToServer) {
    }

    @Override
    public boolean write(byte[] data) {
        return false;
    }

    @Override
    public void startGame(String packageName) {
    }

    @Override
    public void stopGame() {
    }

    @Override
    public boolean accessoryActive() {
        return false;
    }

    @Override
    public void updateSelectedGun(Bitmap gunBitmap) {
    }

    @Override
    public void resumeGameMode(boolean performAction) {
    }

    @Override
    public void updateFirmware() {
    }

    @Override
    public void initializeAutoAuxiliaryFire() {
    }

    @Override
    public void setMouseSensitivity(int sensitive) {
        mMouseSensitivity = sensitive;
    }

    @Override
    public boolean isLandscape() {
        return false;
    }

    @Override
    public void tryConnect() {
    }

    @Override
    public void removeErrorTips() {
    }

    @Override
    public String getChipID() {
        return null;
    }

    @Override
    public void startSetADBMode(Listener listener) {
    }

    @Override
    public void exitADBMode(Listener listener) {
    }
}
