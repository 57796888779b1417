/*
 * Robolectric tests that drive the floating overlays through ActionController and the static
 * methods of FloatWindowManager, then inspect the resulting views, dialogs and service fields.
 * Each test calls startServices first, which resets the host, starts the services and names the
 * game. Private static view fields of FloatWindowManager are read by reflection. Host.idle
 * advances time so that posted and delayed work runs before the asserts. Overlays and dialogs
 * outlive a single test, so a test that leaves a dialog showing can affect the next one.
 */
package kent.game.assistant.service.float_window;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kent.game.assistant.R;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.host.Host;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.AccessoryService;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    /**
     * One controller instance per test object; its effects reach the overlays only after
     * startServices has launched the host and started the services.
     */
    private final ActionController ac = ActionController.getInstance();

    @Before
    public void startServices() {
        Host.reset();
        // The activity launched here is the context the services start from. Host.step then lets
        // that start run before any overlay call.
        ac.startService(Host.launch(WelcomeActivity.class, null), new Handler());
        Host.step();
        // Clicks placed in the editor are saved under this game name, and a later setGame with the
        // same name reads them back.
        FloatWindowManager.setGame("game");
    }

    /**
     * Reads a private static view field by name. T is inferred from the assignment, so a field of
     * the wrong type fails at the caller's assignment.
     */
    private static <T extends View> T view(String field) {
        return getStaticField(FloatWindowManager.class, field);
    }

    private static void touch(View layer, int action, int x, int y) {
        // Down time, event time and meta state are all zero. The event goes straight to the
        // layer's dispatchTouchEvent rather than through window input.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void editorPlacesDragsAndSavesClicksThatReload() {
        ac.setLayout(FloatWindowManager.SETTING_LAYOUT);
        ac.show();
        ac.setKey((byte) 20);
        // The 1100 ms idle lets the delayed attach of the setting layer finish before it is
        // checked.
        Host.idle(1100);
        SettingLayout layer = FloatWindowManager.getSettingLayout();
        assertTrue(layer.isAttachedToWindow());
        // A down and up at (50,60) places one click. The lone down at (200,300) places a second
        // without any up.
        touch(layer, MotionEvent.ACTION_DOWN, 50, 60);
        touch(layer, MotionEvent.ACTION_UP, 50, 60);
        touch(layer, MotionEvent.ACTION_DOWN, 200, 300);
        // A touch near a placed click drags it.
        touch(layer, MotionEvent.ACTION_DOWN, 55, 65);
        touch(layer, MotionEvent.ACTION_MOVE, 100, 400);
        touch(layer, MotionEvent.ACTION_UP, 100, 400);
        // Another key saves them.
        ac.setKey((byte) 21);
        Host.idle(20);
        ac.hide();
        // Hiding after a save shows a saving dialog, which closes on its own once about 1100 ms
        // have passed.
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        Host.idle(1100);
        assertFalse(saving.isShowing());

        // A new layer for the game reads them back; saving key 0's unchanged list shows nothing.
        FloatWindowManager.setGame("game");
        ac.setLayout(FloatWindowManager.SETTING_LAYOUT);
        ac.show();
        ac.setKey((byte) 20);
        Host.idle(20);
        assertSame(saving, ShadowDialog.getLatestDialog());
        ContinuteClickMappingView clicks = FloatWindowManager.getSettingLayout()
                .findViewById(R.id.continuteClickMappingView);
        // The dragged click is gone from its first spot and is found at (100,400), while the
        // untouched one stays at (200,300).
        assertNull(clicks.findClick(50, 60));
        assertEquals(400, clicks.findClick(100, 400).y);
        assertEquals(300, clicks.findClick(200, 300).y);
        // An auxiliary-fire change alone shows the dialog.
        FloatWindowManager.indicateAFChange();
        ac.hide();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Lets it hide, as the next test expects.
        Host.idle(1100);
    }

    @Test
    public void panelSeekBarSetsServiceMouseSensitivity() {
        // The service is fetched so its private mMouseSensitivity can be read directly.
        AccessoryService service = Host.service(AccessoryService.class);
        ac.setLayout(FloatWindowManager.SETTING_LAYOUT);
        ac.show();
        ac.showControlPanel();
        Host.idle(20);
        SettingLayout layer = FloatWindowManager.getSettingLayout();
        View panel = layer.findViewById(R.id.controlPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View add = panel.findViewById(R.id.Add), subtract = panel.findViewById(R.id.Subtract);
        // Sensitivity starts at 10, so one Add gives 11 and two Subtracts give 9, which the
        // Percentage text mirrors.
        add.performClick();
        assertEquals(11, (int) getField(service, "mMouseSensitivity"));
        subtract.performClick();
        subtract.performClick();
        assertEquals(9, (int) getField(service, "mMouseSensitivity"));
        assertEquals("9", ((TextView) panel.findViewById(R.id.Percentage)).getText().toString());
        // Twelve Adds from 9 would reach 21, but the value stops at 20 and Add is disabled at that
        // limit.
        for (int i = 0; i < 12; i++) add.performClick();
        assertEquals(20, (int) getField(service, "mMouseSensitivity"));
        assertFalse(add.isEnabled());
        ac.hideControlPanel();
        Host.idle(20);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void cursorShowsMovesAndHides() {
        // The cursor appears at the given point once idled. setPosition and hide then act at once,
        // with no idle needed.
        ac.show(100, 200);
        Host.idle(20);
        View cursor = view("mMouseView");
        assertTrue(cursor.isAttachedToWindow());
        assertEquals(200, cursor.getY(), 0);
        ac.setPosition(150, 250);
        assertEquals(150, cursor.getX(), 0);
        ac.hide();
        assertFalse(cursor.isAttachedToWindow());
    }

    @Test
    public void gunIndicatorFollowsGunKeyAndDisplaySwitch() {
        Point point = new Point(30, 40);
        // Gun index 0 with a nonzero value attaches the first layout, puts the image at the
        // point's y of 40 and uses the 1x auxiliary-fire image.
        ac.showGunIndicate(point, 0, 30);
        Host.idle(20);
        View gun1 = view("mGun1Layout"), gun2 = view("mGun2Layout");
        ImageView image = gun1.findViewById(R.id.imageView_gunIndicate);
        assertTrue(gun1.isAttachedToWindow());
        assertEquals(40, image.getY(), 0);
        assertEquals(R.mipmap.auxiliary_fire_1x, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Index 1 swaps to the second layout and detaches the first. A value of 0 then hides the
        // second layout.
        ac.showGunIndicate(point, 1, 8);
        Host.idle(20);
        assertFalse(gun1.isAttachedToWindow());
        assertTrue(gun2.isAttachedToWindow());
        ac.showGunIndicate(point, 1, 0);
        Host.idle(20);
        assertFalse(gun2.isAttachedToWindow());
        ac.showGunIndicate(point, 0, 30);
        Host.idle(20);
        // With the display switched off, the shown indicator is removed and later showGunIndicate
        // calls keep it hidden.
        ac.setAuxiliaryFireDisplay(false);
        Host.idle(20);
        assertFalse(gun1.isAttachedToWindow());
        ac.showGunIndicate(point, 0, 30);
        Host.idle(20);
        assertFalse(gun1.isAttachedToWindow());
    }

    @Test
    public void adjustReadoutNamesNoScopeAndOtherKeys() {
        String[] af = Host.app().getResources().getStringArray(R.array.array_auxiliary_fire);
        // Index 161 with value 5 reads "W(no scope): 5", and index 4 with value 2 reads "A: 2".
        // The String overload sets the text as given.
        FloatWindowManager.showAFAdjustValue(af, 161, 5);
        TextView value = view("mAFAdjustValue");
        assertEquals("W(no scope): 5", value.getText().toString());
        FloatWindowManager.showAFAdjustValue(af, 4, 2);
        assertEquals("A: 2", value.getText().toString());
        ac.showAFAdjustValue("Auto");
        Host.idle(20);
        assertEquals("Auto", value.getText().toString());
        View layer = view("mAFAdjustLayout");
        assertTrue(layer.isAttachedToWindow());
        // Hiding detaches the layer at once, without an idle.
        FloatWindowManager.hideAFAdjustValue();
        assertFalse(layer.isAttachedToWindow());
    }

    @Test
    public void colourInversionShowsBitmapAndInverts() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ac.showColorInversionImage(bitmap);
        // A null bitmap is also sent before the attach, and afterwards the image is still
        // INVISIBLE.
        ac.showColorInversionImage(null);
        Host.idle(20);
        View layer = view("mColorInversionLayout");
        ImageView image = layer.findViewById(R.id.imageViewColorInversion);
        assertTrue(FloatWindowManager.isColorInversionLayoutShow());
        // A bitmap sent before the layer is attached is dropped.
        assertEquals(View.INVISIBLE, image.getVisibility());
        ac.showColorInversionImage(bitmap);
        Host.idle(20);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // True sets a colour filter on the image and false clears it again.
        FloatWindowManager.setColorInversion(true);
        assertNotNull(image.getColorFilter());
        FloatWindowManager.setColorInversion(false);
        assertNull(image.getColorFilter());
        FloatWindowManager.hideColorInversionLayout();
        assertFalse(layer.isAttachedToWindow());
    }

    @Test
    public void auxiliaryFirePickerStopsAtBothEnds() {
        FloatWindowManager.showAuxiliaryFireLayout(true);
        Host.idle(20);
        View layer = view("mAuxiliaryFireLayout");
        // Passing true shows the layer fully opaque.
        assertEquals(1, ((WindowManager.LayoutParams) layer.getLayoutParams()).alpha, 0);
        assertTrue(layer.isAttachedToWindow());
        NumberPicker picker = layer.findViewById(R.id.picker);
        // 99 is refused with -1, while 39 is accepted and returned.
        assertEquals(-1, FloatWindowManager.setAuxiliaryFire(99));
        assertEquals(39, FloatWindowManager.setAuxiliaryFire(39));
        // At 39 the picker sits at index 0, so decrease is refused and returns 39 unchanged.
        // Increase from there gives 8, shown as "E".
        assertEquals(39, FloatWindowManager.decreaseAuxiliaryFire());
        assertEquals(0, picker.getValue());
        assertEquals(8, FloatWindowManager.increaseAuxiliaryFire());
        assertEquals("E", picker.getDisplayedValues()[picker.getValue()]);
        assertEquals(35, FloatWindowManager.setAuxiliaryFire(35));
        // At 35 the picker sits at index 10, its top, so increase returns 35 unchanged and
        // decrease moves to 34.
        assertEquals(35, FloatWindowManager.increaseAuxiliaryFire());
        assertEquals(10, picker.getValue());
        assertEquals(34, FloatWindowManager.decreaseAuxiliaryFire());
        FloatWindowManager.hideAuxiliaryFireLayout();
        assertFalse(layer.isAttachedToWindow());
    }

    @Test
    public void savingAndTipsDialogs() {
        FloatWindowService service = Host.service(FloatWindowService.class);
        FloatWindowManager.showSavingDialog(service);
        Dialog saving = ShadowDialog.getLatestDialog();
        // While the saving dialog shows, showUp creates no new dialog. After it is hidden, showUp
        // shows one again.
        FloatWindowManager.showUp(service);
        assertSame(saving, ShadowDialog.getLatestDialog());
        assertTrue(saving.isShowing());
        FloatWindowManager.hideSavingDialog();
        assertFalse(saving.isShowing());
        FloatWindowManager.showUp(service);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FloatWindowManager.hideSavingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        boolean[] ok = {false};
        // The listener is attached to the negative button; clicking it runs the listener and
        // dismisses the tips dialog.
        FloatWindowManager.showTipsDialog(service, "Tip", "Text", (dialog, which) -> ok[0] = true);
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(tips).getMessage());
        tips.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(20);
        assertTrue(ok[0]);
        assertFalse(tips.isShowing());
    }
}
