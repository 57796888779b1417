package kent.game.assistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.PrintStream;

/**
 * The accessory stand-in (stubs/accessory/accessory.py) attached to the app, as Android attaches
 * a USB accessory. Its output: what it received and wrote, and its touch server's lines.
 */
public class AccessoryDevice extends StandIn {

    private final UsbAccessory mAccessory;
    private final PrintStream mInput;

    private AccessoryDevice(String model, String version) {
        super("python3", "stubs/accessory/accessory.py", "--manufacturer", "KENT_AOA20",
                "--model", model, "--version", version, "--serial", "0123456789AB");
        mAccessory = new UsbAccessory("KENT_AOA20", model, "Game Assistant", version, null, "0123456789AB");
        mInput = new PrintStream(mProcess.getOutputStream(), true);
    }

    public static AccessoryDevice attach(String model, String version) {
        AccessoryDevice device = new AccessoryDevice(model, version);
        if (!device.waitFor("pty=", 5000)) {
            throw new IllegalStateException("accessory: " + device.output());
        }
        usb().setAttachedUsbAccessory(device.mAccessory);
        usb().grantPermission(device.mAccessory);
        return device;
    }

    private static ShadowAccessoryUsbManager usb() {
        return Shadow.extract(Host.app().getSystemService(UsbManager.class));
    }

    @Override
    void onLine(String line) {
        // The device announces its pty at start and after each restart.
        if (line.startsWith("accessory ")) {
            ShadowAccessoryUsbManager.sSlave = line.substring(line.indexOf("pty=") + 4);
        }
    }

    public UsbAccessory accessory() {
        return mAccessory;
    }

    /**
     * One input report as hex bytes, e.g. "02 01 10 f0" (stubs/accessory/accessory.py).
     */
    public void input(String line) {
        mInput.println(line);
    }

    /**
     * Hangs the device up, ends its touch server and detaches it.
     */
    @Override
    public void close() {
        super.close();
        ShadowAccessoryUsbManager.sSlave = null;
        usb().setAttachedUsbAccessory(null);
        Host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
