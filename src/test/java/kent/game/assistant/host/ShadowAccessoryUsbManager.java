package kent.game.assistant.host;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * UsbManager with the accessory stand-in behind it: openAccessory opens the device's pty slave
 * (null while there is none, as when the device restarts). AccessoryDevice sets and clears it.
 * Use with @Config(shadows = ShadowAccessoryUsbManager.class).
 */
@Implements(UsbManager.class)
public class ShadowAccessoryUsbManager extends ShadowUsbManager {

    static volatile String sSlave;

    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            return sSlave == null ? null
                    : ParcelFileDescriptor.open(new File(sSlave), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
