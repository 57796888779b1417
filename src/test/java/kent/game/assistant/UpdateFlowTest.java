/*
 * Each test starts from Host.reset, optionally starts UpdateServer with altered text, launches
 * WelcomeActivity and then presses dialog buttons, asserting on the next dialog, the started
 * intents, the written file or the running services. offerUpdate and waitForDialog hold the waits
 * the tests share. Unlike the flow tests, setUp grants no storage permission, so the download test
 * sees the runtime request and answers it itself. mServer is shared only so tearDown can stop it.
 */
package kent.game.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import kent.game.assistant.host.Host;
import kent.game.assistant.host.UpdateServer;
import kent.game.assistant.service.accessory.AccessoryService;

/**
 * The app update (J2) from WelcomeActivity's start, with the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    /**
     * Null in tests that start no server; tearDown checks before stopping.
     */
    private UpdateServer mServer;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Waits for the latest dialog whose message contains the given string resource; String.valueOf
     * turns a null message into "null", so the check never throws.
     */
    private AlertDialog waitForDialog(int message) {
        String text = Host.app().getString(message);
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private WelcomeActivity offerUpdate() throws Exception {
        // The server answers with versionCode 2 in place of 1, which the app takes as newer, so
        // the update dialog comes up.
        mServer = UpdateServer.start("\"versionCode\": \"1\"", "\"versionCode\": \"2\"");
        WelcomeActivity activity = Host.launch(WelcomeActivity.class, null);
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return activity;
    }

    /**
     * Download asks for storage (J17); the grant goes back to UpdateManager, the APK arrives with
     * progress and is handed to the installer through the FileProvider.
     */
    @Test
    public void updateIsDownloadedAfterStoragePermissionAndInstalled() throws Exception {
        WelcomeActivity activity = offerUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the click's work reach requestPermissions before the last request is read.
        Host.idle(40);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted on the app's shadow first so a later permission check sees it; the callback
        // alone would not change that.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Read right after the grant, while the download dialog is the latest one, before the
        // activity finishes.
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.idleUntil(activity::isFinishing, 5000));
        // The ints widen to the double overload, so 1 is the allowed delta: a progress of 99 to
        // 101 passes.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBar_download)).getProgress(), 1);
        Intent install = Host.STARTED.get(Host.STARTED.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI points at updateFile/1.0 under getFilesDir, the file compared below.
        assertEquals("content://kent.game.assistant.fileprovider/updateFile/1.0", install.getData().toString());
        // The downloaded file must hold exactly the bytes the server serves.
        assertEquals(new String(Files.readAllBytes(new File("stubs/update-server/app.apk").toPath())),
                new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "updateFile/1.0").toPath())));
    }

    @Test
    public void downloadWithoutStorageShowsNoStorageDialog() throws Exception {
        offerUpdate();
        // Permission granted up front so the unmounted storage is the only reason the download
        // cannot start.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Host.app().getString(R.string.string_error),
                shadowOf(waitForDialog(R.string.string_no_storage_device)).getTitle().toString());
    }

    @Test
    public void cancelledUpdateGoesOnToWaitForTheAccessory() throws Exception {
        WelcomeActivity activity = offerUpdate();
        // The negative button declines the update; the start must go on as if none were offered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        // After the cancel AccessoryService runs and the progress text says the app waits for the
        // accessory.
        assertNotNull(Host.service(AccessoryService.class));
        assertEquals(activity.getString(R.string.string_waiting_accessory),
                ((TextView) activity.findViewById(R.id.textView_progress)).getText().toString());
    }

    @Test
    public void networkDownShowsOneNetworkDialogAndOkFinishes() {
        WelcomeActivity activity = Host.launch(WelcomeActivity.class, null);
        waitForDialog(R.string.string_network_unavailable).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        // Exactly one dialog: the network failure must not be reported twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableJsonShowsJsonErrorDialog() throws Exception {
        // The served text is altered with these two strings so it no longer parses as the expected
        // JSON.
        mServer = UpdateServer.start("{", "[");
        Host.launch(WelcomeActivity.class, null);
        assertNotNull(waitForDialog(R.string.string_json_error));
    }

    /**
     * With setOnUpdatedListener(true, …) an up-to-date app only tells the listener.
     */
    @Test
    public void listenerOnlyModeTellsTheListenerAlone() throws Exception {
        mServer = UpdateServer.start();
        AtomicBoolean updated = new AtomicBoolean();
        // true puts UpdateManager in listener-only mode: with no update needed only the listener
        // is told.
        UpdateManager.getInstance().setOnUpdatedListener(true, () -> updated.set(true));
        Host.launch(WelcomeActivity.class, null);
        assertTrue(Host.idleUntil(updated::get, 5000));
        // The extra idle gives a late service start time to show, so the null check below means no
        // start happened.
        Host.idle(100);
        assertNull(Host.service(AccessoryService.class));
    }
}
