package kent.game.assistant.service.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import kent.game.assistant.R;
import kent.game.assistant.Utility;
import kent.game.assistant.host.AccessoryDevice;
import kent.game.assistant.host.Host;
import kent.game.assistant.host.ShadowAccessoryUsbManager;
import kent.game.assistant.host.TouchServer;
import kent.game.assistant.motion.Motion;
import kent.game.assistant.motion.MotionSender;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.action_interface.SetADBMode;
import kent.game.assistant.service.float_window.FloatWindowCallback;
import kent.game.assistant.service.float_window.FloatWindowService;
import kent.game.assistant.service.float_window.SettingLayout;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class AccessoryServiceTest {

    /**
     * Host.reset clears the non-final instance fields of the object getInstance returns and leaves
     * the class's static fields alone.
     */
    private final ActionController mController = ActionController.getInstance();
    /**
     * Copies of the messages the controller's handler receives on the main looper, in arrival
     * order; this list fills only when the main looper runs.
     */
    private final List<Message> mMessages = new ArrayList<>();
    /**
     * Each proxied call is noted as its method name, followed by its arguments in brackets when it
     * has any, e.g. "setKey[4]" or "hide".
     */
    private final List<String> mCalls = new ArrayList<>();
    private AccessoryDevice mDevice;
    private TouchServer mServer;

    /** A proxy of type that notes each call in mCalls and passes it on to target, if any. */
    private <T> T recorder(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Arrays.toString gives "[4]" for one argument and "[x, y]" for two, which is the form
            // the expected lists spell out; a call without arguments has null args and is noted by
            // name alone.
            mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // With no target every call returns null, so a null target fits only interfaces whose
            // methods return nothing, such as the listener below.
            return target == null ? null : method.invoke(target, args);
        }));
    }

    /** Attaches the accessory, starts the services as the app does and records the float window's calls. */
    private void start(boolean touchServer) {
        // The touch server is started before the device, so it is listening before the service can
        // try to reach port 1801.
        mServer = touchServer ? TouchServer.start() : null;
        mDevice = AccessoryDevice.attach("GameAssistant", "3");
        // Reset comes after attaching and before startService, so the controller starts from
        // cleared fields while the accessory and its permission, held by the UsbManager shadow,
        // stay in place.
        Host.reset();
        // Message.obtain(m) keeps a copy because the looper recycles m once handling returns,
        // which would clear its what and obj before the assertions read them.
        mController.startService(Host.app(), new Handler(Looper.getMainLooper(), m -> mMessages.add(Message.obtain(m))));
        // This step builds and starts the services the controller asked Android for; before it,
        // Host.service would return null.
        Host.step();
        // The recorder wraps the running FloatWindowService, so the window still gets every call
        // while mCalls notes it.
        mController.registerFloatWindowCallback(recorder(FloatWindowCallback.class, Host.service(FloatWindowService.class)));
    }

    /**
     * Keeps the touch server's frame lines and drops their varying downTime, e.g. "action=0
     * downTime=123 pointers=[0:(100.0,200.0)]" becomes "action=0 pointers=[0:(100.0,200.0)]".
     */
    private static List<String> touches(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("action=")).map(l -> l.replaceAll("downTime=\\d+ ", ""))
                .collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        // mDevice and mServer stay null in a test that never calls start or asks for no touch
        // server, hence the checks below.
        mController.stopService(Host.app());
        Host.step();
        if (mDevice != null) mDevice.close();
        if (mServer != null) mServer.close();
    }

    @Test
    public void opensWritesAndCloses() {
        start(false);
        assertTrue(mController.accessoryActive());
        // The chip ID is expected to be the serial the device was attached with.
        assertEquals("0123456789AB", mController.getChipID());
        assertTrue(mController.write(new byte[]{7, 8}));
        // The device logs each write it receives as DATA and the bytes in hex, so {7, 8} shows as
        // "DATA 07 08".
        assertTrue(mDevice.waitFor("DATA 07 08", 2000));
        mController.closeAccessory(false);
        assertFalse(mController.accessoryActive());
        assertFalse(mController.write(new byte[]{7}));
        assertTrue(mDevice.waitFor("CLOSE", 2000));
        // The handler runs on the main looper, so its messages are recorded only once the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mMessages.size());
        assertEquals(AccessoryService.MSG_ACCESSORY_OPENED, mMessages.get(0).what);
        assertEquals(AccessoryService.MSG_ACCESSORY_CLOSED, mMessages.get(1).what);
        // The closed message carries the very accessory object that was attached, checked by
        // identity.
        assertSame(mDevice.accessory(), mMessages.get(1).obj);
    }

    @Test
    public void keyTapsItsSavedClicks() {
        String game = "com.tencent.tmgp.sgame";
        // The clicks are saved under this game and key code 8. The middle click at (0, 0) is
        // expected to send no touch, so three saved clicks give the four lines of two taps.
        Host.app().getSharedPreferences(Host.app().getString(R.string.shared_preferences_setting), 0).edit()
                .putString(SettingLayout.getClicksName(game, (byte) 8),
                        "[{x:100,y:200,interval:5},{x:0,y:0,interval:0},{x:300,y:400,interval:0}]").commit();
        start(true);
        mController.startGame(game);
        // The 08 in this report matches the key code the clicks were saved under.
        mDevice.input("01 00 00 08 00 00 00 00 00");
        assertTrue(Host.idleUntil(() -> touches(mServer.output()).size() == 4, 5000));
        assertEquals(Arrays.asList("action=0 pointers=[0:(100.0,200.0)]", "action=1 pointers=[0:(100.0,200.0)]",
                "action=0 pointers=[0:(300.0,400.0)]", "action=1 pointers=[0:(300.0,400.0)]"), touches(mServer.output()));
        // the second click comes the first one's interval (5 tens of ms) later
        long[] downTimes = mServer.output().stream().filter(l -> l.startsWith("action=0"))
                .mapToLong(l -> Long.parseLong(l.replaceAll(".*downTime=(\\d+).*", "$1"))).toArray();
        assertEquals(50, downTimes[1] - downTimes[0]);
    }

    @Test
    public void mouseMovesTheCursorAndItsButtonTouches() {
        start(true);
        Point size = Utility.getSize();
        // The first report moves by 0x10 = 16 and by 0xf0 = -16 as a signed byte, so the cursor is
        // expected at the screen's centre plus (16, -16).
        int x = size.x / 2 + 16, y = size.y / 2 - 16;
        mDevice.input("02 00 10 f0");
        // Waiting for show makes the first move count at the starting sensitivity, before
        // setMouseSensitivity changes it.
        assertTrue(Host.idleUntil(() -> mCalls.size() == 1, 3000));
        mController.setMouseSensitivity(20);
        // At sensitivity 20 each move counts twice. This press with dx 2 moves x by 4 and touches
        // down there; the next report's dy 3 moves y by 6 as a touch move.
        mDevice.input("02 01 02 00");
        mDevice.input("02 01 00 03");
        // Release with 0x80 = -128 on both axes: the cursor is expected at (0, 0) and the touch
        // lifts there.
        mDevice.input("02 00 80 80");
        assertTrue(mServer.waitFor("action=1", 5000));
        assertEquals(Arrays.asList("show[" + x + ", " + y + "]", "setPosition[" + (x + 4) + ", " + y + "]",
                "setPosition[" + (x + 4) + ", " + (y + 6) + "]", "setPosition[0, 0]"), mCalls);
        assertEquals(Arrays.asList("action=0 pointers=[0:(" + (x + 4) + ".0," + y + ".0)]",
                "action=2 pointers=[0:(" + (x + 4) + ".0," + (y + 6) + ".0)]", "action=1 pointers=[0:(0.0,0.0)]"),
                touches(mServer.output()));
    }

    @Test
    public void settingKeyTogglesTheSettingLayerWhichTakesTheOtherKeys() {
        start(true);
        // Key 0x45 opens the setting layer: hide, setLayout[2], show.
        mDevice.input("01 00 00 45 00 00 00 00 00");
        // The 0x45 still held doesn't toggle again; only the newly pressed 04 goes to the layer as
        // setKey[4].
        mDevice.input("01 00 00 45 04 00 00 00 00");
        // Releasing every key adds no call.
        mDevice.input("01 00 00 00 00 00 00 00 00");
        // Pressing 0x45 anew closes the layer and puts the cursor back at the screen's centre.
        mDevice.input("01 00 00 45 00 00 00 00 00");
        Point size = Utility.getSize();
        assertTrue(Host.idleUntil(() -> mCalls.size() == 8, 3000));
        assertEquals(Arrays.asList("hide", "setLayout[2]", "show", "setKey[4]", "hide", "setLayout[1]", "show",
                "setPosition[" + size.x / 2 + ", " + size.y / 2 + "]"), mCalls);
        assertTrue(touches(mServer.output()).isEmpty());
    }

    @Test
    public void adbModeFinishesOnceConnectedOrTimesOut() {
        start(false);
        SetADBMode.Listener listener = recorder(SetADBMode.Listener.class, null);
        mController.getADBModeSetter().startSetADBMode(listener);
        assertTrue(Host.idleUntil(() -> mCalls.contains("onFinish"), 10000));
        // The device's own touch server is expected to be listening by now; its lines show in the
        // device output.
        assertTrue(mDevice.waitFor("listening on 127.0.0.1:1801", 2000));
        // Leaving ADB mode is itself reported as onStart then onFinish, the second pair in the
        // expected list, and the device logs ADBOFF.
        mController.getADBModeSetter().exitADBMode(listener);
        assertTrue(mDevice.waitFor("ADBOFF", 2000));
        // no accessory, so no touch server
        mDevice.close();
        // the connected MotionSender ends once it sees the accessory closed
        assertTrue(Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(
                t.getStackTrace()).anyMatch(f -> f.getClassName().equals(MotionSender.class.getName()))), 2000));
        // With the device closed nothing can connect, so this third attempt can end only by its
        // timeout.
        mController.getADBModeSetter().startSetADBMode(listener);
        // The timeout runs off the main looper's clock, which idleFor moves by 11 s at once
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Listener callbacks begin with "on"; the filter leaves out the float window's calls that
        // share mCalls.
        assertEquals(Arrays.asList("onStart", "onFinish", "onStart", "onFinish", "onStart", "onTimeOut"),
                mCalls.stream().filter(c -> c.startsWith("on")).collect(Collectors.toList()));
    }

    @Test
    public void firmwareUpdateTakesTheAccessoryAndGetsItBackAfterItsRestart() throws Exception {
        start(false);
        File dir = new File(Host.app().getFilesDir(), "updateFile");
        dir.mkdirs();
        // updateFirmware flashes this 100-byte image, which splits as 48 + 48 + 4: the three WRITE
        // lines expected below.
        Files.write(new File(dir, "update.bin").toPath(), new byte[100]);
        mController.updateFirmware();
        assertTrue(mDevice.waitFor("RESET", 15000));
        // Three messages: opened at start, closed when the update takes the accessory, opened
        // again once the restarted device's pty is back.
        assertTrue(Host.idleUntil(() -> mMessages.size() == 3, 5000));
        assertTrue(mController.accessoryActive());
        // SENT lines and the pty announcements are dropped, leaving the flashing steps in order.
        assertEquals(Arrays.asList("CLOSE", "ERASE", "WRITE addr=0 len=48", "WRITE addr=48 len=48",
                "WRITE addr=96 len=4", "RESET flashed=100 bytes"), mDevice.output().stream()
                .filter(l -> !l.startsWith("SENT") && !l.startsWith("accessory")).collect(Collectors.toList()));
        assertEquals(AccessoryService.MSG_ACCESSORY_OPENED, mMessages.get(2).what);
    }

    @Test
    public void errorTipComesUnlessRemoved() {
        start(false);
        mController.removeErrorTips();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowDialog.getLatestDialog());
        // No touch server is running, so tryConnect is expected to bring up the touch-server tip
        // within 4 s of looper time.
        mController.tryConnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Host.app().getString(R.string.string_tip_touch_server),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void motionSenderFramesMotionsAndMergesOnlyQuickMoves() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Reuse is set before bind so the port can be bound again while a connection from an
            // earlier test is still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 1801));
            AccessoryService service = new AccessoryService();
            // A nonzero mActive keeps the sender running; setting it to 0 after the frames arrive
            // lets run return, so join doesn't hang.
            service.mActive = 1;
            MotionSender sender = new MotionSender(service);
            ArrayList<Motion.MotionPoint> points = new ArrayList<>();
            points.add(new Motion.MotionPoint(100, 200));
            points.get(0).index = 1;
            sender.addMotion(new Motion(0x0102030405060708L, 0, points));
            // Each point is expected in the frames as it was at its update (100, then 7, then 5),
            // though all three Motions share this list.
            sender.updateMotion(new Motion(9, 2, points), 16);
            points.get(0).x = 7;
            // The main looper's clock sets the gaps, so the second update comes 10 ms after the
            // first and replaces it; the third, 16 ms after the first and 6 ms after the second,
            // gets its own frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sender.updateMotion(new Motion(9, 2, points), 16);
            points.get(0).x = 5;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6));
            sender.updateMotion(new Motion(9, 2, points), 16);
            Thread thread = new Thread(sender);
            thread.start();
            // Three frames of 22 bytes: 1 length (0x16), 8 downTime, 4 action, 1 index, 4 x and 4
            // y; e.g. 100.0f is 0x42c80000, written little-endian as 0000c842.
            byte[] frames = new byte[3 * 22];
            new DataInputStream(server.accept().getInputStream()).readFully(frames);
            service.mActive = 0;
            thread.join();
            // length, downTime and action big-endian, then index, x and y as little-endian floats
            assertEquals("16" + "0102030405060708" + "00000000" + "01" + "0000c842" + "00004843"
                    + "16" + "0000000000000009" + "00000002" + "01" + "0000e040" + "00004843"
                    + "16" + "0000000000000009" + "00000002" + "01" + "0000a040" + "00004843",
                    HexFormat.of().formatHex(frames));
        }
    }
}
