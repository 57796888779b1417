/*
 * start prepares the servers, the accessory, the overlay permission and an installed game,
 * launches the first activity for the chosen mode, and hands over to run. run polls at most 600
 * rounds; each round idles the looper, then reacts to whatever is current: outgoing intents, a
 * changed screen, a new permission request, a new showing dialog, and finally MainActivity, where
 * the user's taps and input end the run. mScreens numbers the screenshots and mStarted remembers
 * how far Host.STARTED has been printed, so nothing is printed twice. The finally block prints
 * what the accessory and touch server received and closes them even when run throws.
 */
package kent.game.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import kent.game.assistant.host.AccessoryDevice;
import kent.game.assistant.host.Host;
import kent.game.assistant.host.ShadowAccessoryUsbManager;
import kent.game.assistant.host.TouchServer;
import kent.game.assistant.host.UpdateServer;

/**
 * Not a test: the start of the app under Robolectric (README: mvn test -Pstart). It starts the
 * stand-ins, attaches the accessory, starts the launcher activity and then does Android's and the
 * user's part: permissions granted, dialogs accepted, the first game tapped and the accessory
 * used. It prints what each screen and dialog shows and what the stand-ins received, and saves a
 * screenshot of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Number of screenshots taken so far; its zero-padded value prefixes each file name so the
     * files sort in the order taken.
     */
    private int mScreens;
    /**
     * Index into Host.STARTED up to which intents are already printed; printStarted moves it
     * forward.
     */
    private int mStarted;

    @Test
    public void start() throws Exception {
        // Set with -Daccessory.mode=upgrade; any other value, or none, runs the normal start.
        boolean upgrade = "upgrade".equals(System.getProperty("accessory.mode"));
        Host.reset();
        UpdateServer server = UpdateServer.start();
        TouchServer touchServer = TouchServer.start();
        // The accessory name and version decide whether the app sees an upgrade-mode or a normal
        // device.
        AccessoryDevice device = upgrade ? AccessoryDevice.attach("GameAssistantUpgrade", "2.0")
                : AccessoryDevice.attach("GameAssistant", "3");
        // The user allowed the float window when the app asked.
        ShadowSettings.setCanDrawOverlays(true);
        // Installed so the game list has a second row for run to tap.
        Host.installGame("com.tencent.tmgp.pubgmhd");
        try {
            if (upgrade) {
                Host.launch(UpdateFirmwareActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                        .putExtra(UsbManager.EXTRA_ACCESSORY, device.accessory()));
            } else {
                Host.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
            }
            run(upgrade, device);
        } finally {
            // Printed in finally so the received data shows even when the run failed.
            print("accessory stand-in", device.output().toString());
            print("touch-server stand-in", touchServer.output().toString());
            device.close();
            touchServer.close();
            server.stop();
        }
    }

    private void run(boolean upgrade, AccessoryDevice device) throws IOException {
        String shown = "";
        Dialog dialog = null;
        ShadowActivity.PermissionsRequest request = null;
        // At most 600 rounds; the first idles 0 and later ones 50. The loop ends early on the
        // installer, a finished flash or MainActivity, and otherwise just falls out after the last
        // round.
        for (int i = 0; i < 600; i++) {
            Host.idle(i == 0 ? 0 : 50);
            // Checked first: once the APK went to the installer there is no screen left to poll.
            if (printStarted()) {
                print("screen", "none: the APK is handed to the installer and WelcomeActivity finished");
                return;
            }
            Activity activity = GameAssistantApplication.Activity;
            // No current activity happens between screens; in upgrade mode it also follows the
            // finished flash, which the non-empty device output confirms.
            if (activity == null) {
                if (upgrade && !device.output().isEmpty()) {
                    print("screen", "none: the flash is done and UpdateFirmwareActivity finished");
                    return;
                }
                continue;
            }
            String screen = describe(activity);
            // Only a changed description is printed and screenshotted, so polling one screen for
            // many rounds adds one line.
            if (!screen.equals(shown)) {
                shown = screen;
                print("screen", screen);
                screenshot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity with the request already handled so each request is granted
            // once; the grant goes to the app's shadow so later permission checks pass, and the
            // activity gets the callback Android would send.
            if (asked != null && asked != request) {
                request = asked;
                print("permission", String.join(", ", asked.requestedPermissions) + ": granted");
                shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // Checked after the permission: a granted storage permission shows the download at once.
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Same identity check for dialogs, and isShowing skips one that was already dismissed.
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                print("dialog", shadowOf(latest).getTitle() + (TextUtils.isEmpty(shadowOf(latest).getMessage()) ? "" : ": " + shadowOf(latest).getMessage()));
                screenshot(latest.getWindow().getDecorView(), "dialog");
                View accept = latest.getButton(DialogInterface.BUTTON_POSITIVE);
                // A dialog whose positive button is hidden is only printed, not clicked.
                if (accept.getVisibility() == View.VISIBLE) {
                    accept.performClick();
                }
            }
            // Reached only after the earlier screens and dialogs were handled; the run ends here
            // after the tap and input.
            if (activity instanceof MainActivity) {
                ListView list = activity.findViewById(R.id.listView_game);
                print("user", "taps the second game, moves the mouse and clicks");
                list.performItemClick(list.getChildAt(1), 1, 1);
                Host.step();
                printStarted();
                // Fed one at a time with an idle after each, so the app handles a report before
                // the next arrives.
                for (String report : new String[]{"02 00 10 10", "02 01 00 00", "02 01 08 00", "02 00 00 00"}) {
                    device.input(report);
                    Host.idle(200);
                }
                return;
            }
        }
    }

    /**
     * Prints each activity the app started outside itself since the last call; returns whether
     * one of them was the installer given the downloaded APK.
     */
    private boolean printStarted() {
        boolean installer = false;
        // Starts at mStarted, so only intents added since the last call are looked at.
        for (; mStarted < Host.STARTED.size(); mStarted++) {
            Intent intent = Host.STARTED.get(mStarted);
            // The app's own activities show as screens, Android's permission request as [permission].
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(Host.app().getPackageName())
                    || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue;
            }
            print("started", intent + (intent.getData() == null ? "" : " uri=" + intent.getData()));
            // |= keeps the result true once any intent carries the APK type, whatever follows it.
            installer |= "application/vnd.android.package-archive".equals(intent.getType());
        }
        return installer;
    }

    private static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        // Either part is left out when the current layout lacks that view, so the text works for
        // every activity.
        TextView progress = activity.findViewById(R.id.textView_progress);
        if (progress != null) {
            text.append(": ").append(progress.getText());
        }
        ListView list = activity.findViewById(R.id.listView_game);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Rows join as in "MainActivity: first, second": a colon before the first row and
            // commas after.
            text.append(i == 0 ? ": " : ", ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.textView_Item)).getText());
        }
        return text.toString();
    }

    private void screenshot(View view, String name) throws IOException {
        // A view not laid out yet has width 0, and Bitmap.createBitmap rejects a zero size, so
        // such a view is skipped.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third screenshot taken of MainActivity is saved as 03-MainActivity.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++mScreens, name));
        // Creates target/screens on first use; mkdirs leaves an existing folder as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot", file.getPath());
    }

    private static void print(String what, String text) {
        System.out.println("[" + what + "] " + text);
    }
}
