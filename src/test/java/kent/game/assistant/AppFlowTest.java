/*
 * Each test starts from Host.reset with the storage permission already granted, opens only the
 * UpdateServer and AccessoryDevice it needs, launches an activity through Host, and then pumps the
 * main looper with Host.idleUntil or Host.step until the expected screen, dialog, outgoing intent
 * or service state appears. The two fields are shared only so tearDown can close whatever a test
 * opened; tests that open nothing leave them null. acceptFirmwareDialog is the common end of both
 * flash flows. The last tests drive ActionController and the vivo float-window check directly, the
 * latter through a content provider registered for the test.
 */
package kent.game.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import kent.game.assistant.host.AccessoryDevice;
import kent.game.assistant.host.Host;
import kent.game.assistant.host.ShadowAccessoryUsbManager;
import kent.game.assistant.host.UpdateServer;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;

/**
 * The app's start, game list and firmware flows as a user runs them (J1, J3-J6), with the
 * update-server and accessory stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class AppFlowTest {

    /**
     * Null unless the test started a server; tearDown stops it.
     */
    private UpdateServer mServer;
    private AccessoryDevice mDevice;

    @Before
    public void setUp() {
        Host.reset();
        // Granted before any launch so PermissionManager.appFile sees the permission and returns
        // true at once, and no flow here stops at a runtime request.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Either field is null in a test that never opened it, so each is checked before closing.
        if (mDevice != null) {
            mDevice.close();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    private void acceptFirmwareDialog() {
        // The idleUntil result is asserted so a dialog that never appears fails here, not later
        // with a null dialog.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the dialog is the firmware update one and not, say, the
        // network or app update dialog.
        assertEquals(Host.app().getString(R.string.string_firmware_version_update), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flow only counts as done once the device's output shows the reset line after the
        // flash.
        assertTrue(mDevice.waitFor("RESET flashed=151 bytes", 20000));
    }

    @Test
    public void startReachesGameListAndTapStartsGame() throws Exception {
        mServer = UpdateServer.start();
        mDevice = AccessoryDevice.attach("GameAssistant", "3");
        Host.installGame("com.tencent.tmgp.pubgmhd");

        Host.launch(WelcomeActivity.class, null);
        // GameAssistantApplication.Activity holds the current activity, so this waits until
        // WelcomeActivity has handed over to MainActivity.
        assertTrue(Host.idleUntil(() -> GameAssistantApplication.Activity instanceof MainActivity, 10000));
        ListView list = GameAssistantApplication.Activity.findViewById(R.id.listView_game);
        // Two rows are expected; row 1 is the one whose click must start the installed package, as
        // the asserts below check.
        assertEquals(2, list.getChildCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        // One step lets the click's work run before the started intents are read.
        Host.step();
        // Host.STARTED keeps outgoing intents in order, so the last entry is the one the tap
        // caused.
        Intent started = Host.STARTED.get(Host.STARTED.size() - 1);
        assertEquals("com.tencent.tmgp.pubgmhd", started.getComponent().getPackageName());
    }

    @Test
    public void newerFirmwareIsFlashedAndTheGameListFollows() throws Exception {
        // The server answers with firmware version code 4 in place of 3 while the device reports
        // "3", so the app offers a flash before the game list.
        mServer = UpdateServer.start("\"firmwareVerCode_KENT_AOA20\": \"3\"", "\"firmwareVerCode_KENT_AOA20\": \"4\"");
        mDevice = AccessoryDevice.attach("GameAssistant", "3");
        Host.launch(WelcomeActivity.class, null);
        acceptFirmwareDialog();
        assertTrue(Host.idleUntil(() -> GameAssistantApplication.Activity instanceof MainActivity, 10000));
    }

    @Test
    public void upgradeModeAccessoryIsFlashedAndTheActivityFinishes() throws Exception {
        mServer = UpdateServer.start();
        // An upgrade-mode accessory reaches UpdateFirmwareActivity straight from the attach
        // intent, the way Android hands it over.
        mDevice = AccessoryDevice.attach("GameAssistantUpgrade", "2.0");
        UpdateFirmwareActivity activity = Host.launch(UpdateFirmwareActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mDevice.accessory()));
        acceptFirmwareDialog();
        assertTrue(Host.idleUntil(activity::isFinishing, 10000));
    }

    @Test
    public void upgradeModeWithoutUpdateServerShowsNetworkDialogAndOkFinishes() {
        // No server is started here, so the version check cannot reach it and the network dialog
        // comes up instead of the firmware dialog.
        mDevice = AccessoryDevice.attach("GameAssistantUpgrade", "2.0");
        UpdateFirmwareActivity activity = Host.launch(UpdateFirmwareActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mDevice.accessory()));
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.string_network_unavailable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(activity::isFinishing, 1000));
    }

    @Test
    public void servicesStopWithMainActivity() {
        // Launched directly, without WelcomeActivity, so only MainActivity's own start and destroy
        // decide whether the services run.
        Host.launch(MainActivity.class, null);
        Host.step();
        assertNotNull(Host.service(AccessoryService.class));
        // ACTIVITIES.get(0) is the MainActivity launched above; after its destroy both services
        // must be gone.
        Host.ACTIVITIES.get(0).destroy();
        Host.step();
        assertNull(Host.service(AccessoryService.class));
        assertNull(Host.service(FloatWindowService.class));
    }

    @Test
    public void controllerDropsCallsBeforeBothServicesRegister() {
        // ActionController is a process-wide singleton, so the calls below act on the same
        // instance the services would register with.
        ActionController controller = ActionController.getInstance();
        controller.resumeGameMode(false);
        controller.startService(Host.app(), new Handler(Looper.getMainLooper()));
        // The second startService gets an anonymous Handler subclass, a distinct instance from the
        // first.
        controller.startService(Host.app(), new Handler(Looper.getMainLooper()) {
        });
        Robolectric.buildService(AccessoryService.class).create();
        Host.installGame("com.tencent.tmgp.pubgmhd");
        // startGame is called while the services have not both registered with the controller.
        controller.startGame("com.tencent.tmgp.pubgmhd");
        // Nothing may be started: the call is dropped rather than launching the installed game.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    /** A vivo permission list with no row for the app yet. */
    public static class NoRowProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A cursor with the currentmode column and no rows, so a query finds nothing for the
            // app.
            return new MatrixCursor(new String[]{"currentmode"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void vivoWithoutAPermissionRowAsksForTheFloatWindow() {
        // Makes RomUtils.checkIsVivoRom true, so PermissionManager goes through VIVOUtils instead
        // of Settings.canDrawOverlays.
        ShadowBuild.setManufacturer("vivo");
        // Answers queries on this authority with NoRowProvider's empty cursor.
        Robolectric.setupContentProvider(NoRowProvider.class, "com.vivo.permissionmanager.provider.permission");
        Host.launch(WelcomeActivity.class, null);
        Host.step();
        // The first outgoing intent must be the vivo permission detail action, meaning the missing
        // row was treated as no float-window permission.
        assertEquals("permission.intent.action.softPermissionDetail", Host.STARTED.get(0).getAction());
    }
}
