/*
 * Manages the app's overlay windows through static state: a main layer that is either the
 * mouse-cursor layer or the setting layer, plus separate overlays for the auxiliary-fire picker,
 * two gun indicators, an adjust-value label, a colour-inversion image, and saving and tip dialogs.
 * createFloatWindow must run first because it stores mContext and mWindowManager, which every
 * create method and error path uses. setGame then builds the key-to-string SparseArray, the
 * setting layer, the picker and the inversion layer, so picker and inversion calls depend on it
 * having run. setLayout chooses mLayout, show and hide attach and detach that choice, and mVisible
 * records whether it is attached. The picker's indexes map to SparseArray keys, and key 39 is
 * moved to index 0 when present.
 */
package kent.game.assistant.service.float_window;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import kent.game.assistant.Key;
import kent.game.assistant.R;
import kent.game.assistant.Utility;
import kent.game.assistant.service.float_window.rom.HuaweiUtils;
import kent.game.assistant.service.float_window.rom.RomUtils;

public class FloatWindowManager {

    /**
     * Created by setGame or lazily by setLayout(SETTING_LAYOUT). Identity comparison with mLayout
     * decides whether setting-specific calls such as setKey apply.
     */
    private static SettingLayout mSettingLayout;
    /**
     * Inflated again on every setLayout(MOUSE_LAYOUT), so each switch to the mouse layer gets a
     * fresh view tree.
     */
    private static ViewGroup mMouseLayout;
    /**
     * Layer holding the picker. setGame builds it and showAuxiliaryFireLayout attaches it.
     */
    private static ViewGroup mAuxiliaryFireLayout;
    /**
     * Two inflations of the same layout. showGunIndicate keeps at most one of them attached at a
     * time.
     */
    private static ViewGroup mGun1Layout;
    private static ViewGroup mGun2Layout;
    private static ViewGroup mColorInversionLayout;
    /**
     * Built on first use by either showAFAdjustValue overload.
     */
    private static ViewGroup mAFAdjustLayout;
    private static Button mAFAdjustValue;
    private static ImageView mGun1Image;
    private static ImageView mGun2Image;
    private static ImageView mColorInversionImageView;
    /**
     * The current main layer: null until setLayout runs, then mMouseLayout or mSettingLayout. show
     * and hide always act on whatever it holds at call time.
     */
    private static ViewGroup mLayout;
    /**
     * Cursor image inside mMouseLayout, moved by setPosition and show(x, y).
     */
    private static View mMouseView;
    private static Context mContext;
    private static WindowManager mWindowManager;
    /**
     * Set only after show adds mLayout successfully, and cleared by hide. It stops a second
     * addView of an attached view.
     */
    private static boolean mVisible;
    /**
     * Its value indexes the display array built in createAuxiliaryFireLayout. That index is offset
     * by one against SparseArray positions when key 39 is present.
     */
    private static NumberPicker numberPicker;
    /**
     * Gate for showGunIndicate. It comes from two preferences in setupAuxiliaryFireDisplay and can
     * be overridden by setAuxiliaryFireDisplay.
     */
    private static boolean mAuxiliaryFireDisplay;
    /**
     * Maps key codes to display strings. A SparseArray keeps keys in ascending order, and the
     * index arithmetic in the picker methods relies on that order.
     */
    private static SparseArray<String> mAuxiliaryFireString;
    private static String mGameName;
    /**
     * Non-null while a saving dialog exists, so showSavingDialog and showUp do nothing until
     * hideSavingDialog clears it.
     */
    private static Dialog mSavingDialog;

    /**
     * Selectors accepted by setLayout. Any other value leaves mLayout unchanged.
     */
    public static final int MOUSE_LAYOUT = 1;
    public static final int SETTING_LAYOUT = 2;

    /**
     * Builds the full-screen setting layer but does not attach it; show does that later. Its flags
     * omit FLAG_NOT_TOUCHABLE, so unlike the other layers it receives touches while never taking
     * key focus.
     */
    private static void createSettingLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // Window type by API level: the application overlay type from O onward, and the system
        // alert type on N. Earlier levels check whether SYSTEM_ALERT_WINDOW is granted and fall
        // back to the system error type when it is not. Every layer and dialog here repeats this
        // choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        // Short-edges cutout mode lets the MATCH_PARENT window extend into the display cutout on P
        // and later, so overlay coordinates cover the whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Only this layer sets packageName on its params; the other layers leave it unset.
        wmParams.packageName = mContext.getPackageName();
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Gravity LEFT|TOP with x and y at zero pins the window's origin to the screen corner, so
        // child positions such as the cursor's are screen coordinates.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Huawei ROMs get an extra vendor call for cutout layout on top of the standard cutout
        // mode.
        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(wmParams);
        }

        // Each call makes a new instance and replaces the field.
        mSettingLayout = new SettingLayout(mContext);
        mSettingLayout.setLayoutParams(wmParams);
        mSettingLayout.setGame(mGameName);
    }

    /**
     * Builds the picker overlay, which lets touches pass through. mAuxiliaryFireString must
     * already be set, as setGame does just before calling this.
     */
    private static void createAuxiliaryFireLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(wmParams);
        }

        mAuxiliaryFireLayout = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.auxiliary_fire_layout, null);

        // setNumberPickerDividerColor hides the picker's selection divider lines before values are
        // assigned.
        numberPicker = mAuxiliaryFireLayout.findViewById(R.id.picker);
        setNumberPickerDividerColor(numberPicker);
        // One display slot per map entry. The branch below fills the slots so that picker index 0
        // shows key 39 whenever that key exists.
        String[] num = new String[mAuxiliaryFireString.size()];

        // Key 39 is listed first when present, followed by the remaining entries
        if (mAuxiliaryFireString.indexOfKey(39) >= 0) {
            // Example with keys {8, 20, 39}: indexOfKey(39) is 2, so num[0] is the string for 39.
            // The loop then runs i = 0..1 and copies the values at positions 0 and 1, giving [v39,
            // v8, v20].
            num[0] = mAuxiliaryFireString
                    .valueAt(mAuxiliaryFireString.indexOfKey(39));
            for (int i = 0; i < mAuxiliaryFireString.size() - 1; i++) {
                num[i + 1] = mAuxiliaryFireString.valueAt(i);
            }
        } else {
            // Without key 39, picker index i matches SparseArray position i directly.
            for (int i = 0; i < mAuxiliaryFireString.size(); i++) {
                num[i] = mAuxiliaryFireString.valueAt(i);
            }
        }

        numberPicker.setDisplayedValues(num);
        // Blocking descendant focus stops the picker's inner text field from taking focus or
        // raising a keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range covers every slot, from 0 to size-1. With wrap disabled, increaseAuxiliaryFire
        // and decreaseAuxiliaryFire stop at the ends instead of cycling.
        numberPicker.setMaxValue(mAuxiliaryFireString.size() - 1);
        numberPicker.setMinValue(0);
        numberPicker.setWrapSelectorWheel(false);
        // Starts at index 0, which is key 39 when that key is present.
        numberPicker.setValue(0);

        mAuxiliaryFireLayout.setLayoutParams(wmParams);
    }

    /**
     * Uses reflection to find NumberPicker's private mSelectionDivider field and replaces it with
     * a ColorDrawable of colour 0, which is fully transparent. If no field has that name, nothing
     * changes. Reflection errors are printed, not thrown, and the loop stops after the first
     * match.
     */
    private static void setNumberPickerDividerColor(NumberPicker numberPicker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(0));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Builds the colour-inversion layer without attaching it; showColorInversionImage(null)
     * attaches it. Unlike most layers, it gets no Huawei cutout call.
     */
    private static void createColorInversionLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        mColorInversionLayout = new ColorInversionLayout(mContext);
        mColorInversionLayout.setLayoutParams(wmParams);

        mColorInversionImageView = mColorInversionLayout.findViewById(
                R.id.imageViewColorInversion);
        ViewGroup.LayoutParams params = mColorInversionImageView.getLayoutParams();
        // The image is sized from the screen dimensions Utility.getSize returns. For example, x =
        // 1080 and y = 2340 give width 1170 and height 360.
        params.width = Utility.getSize().y / 2;
        params.height = Utility.getSize().x / 3;
        mColorInversionImageView.setLayoutParams(params);
        // Starts invisible so the attached layer shows nothing until the first bitmap arrives.
        mColorInversionImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh cursor layer that ignores touches and focus, so input reaches whatever lies
     * beneath it.
     */
    private static void createMouseLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(wmParams);
        }

        mMouseLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.mouse_layout, null);
        mMouseView = mMouseLayout.findViewById(R.id.imageView_mouse);
        mMouseLayout.setLayoutParams(wmParams);
    }

    /**
     * Builds a wrap-content layer that is neither focusable nor touchable and attaches it at once.
     * No field keeps a reference, so nothing in this class removes it later.
     */
    private static void createEmptyLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ViewGroup emptyLayout = new EmptyLayout(mContext);
        emptyLayout.setLayoutParams(wmParams);

        try {
            // A failed add, for example without overlay permission, is logged with the permission
            // tip string instead of being thrown.
            mWindowManager.addView(emptyLayout, wmParams);
        } catch (Exception e) {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }

    /**
     * Builds the adjust-value layer. It stays detached until a showAFAdjustValue overload adds it.
     */
    private static void createAuxiliaryFireAdjustLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(wmParams);
        }

        mAFAdjustLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.af_adjust_layout, null);
        mAFAdjustValue = mAFAdjustLayout.findViewById(R.id.afAdjustValue);
        mAFAdjustLayout.setLayoutParams(wmParams);

    }

    /**
     * Inflates the two gun-indicator layers. Both receive the very same params object, so adding
     * either with mGun1Layout's params gives the same window settings.
     */
    private static void createAuxiliaryFireIndicateLayout() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(wmParams);
        }

        mGun1Layout = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.gun_indicate_layout, null);

        mGun2Layout = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.gun_indicate_layout, null);

        mGun1Image = mGun1Layout.findViewById(R.id.imageView_gunIndicate);
        mGun2Image = mGun2Layout.findViewById(R.id.imageView_gunIndicate);

        mGun1Layout.setLayoutParams(wmParams);
        mGun2Layout.setLayoutParams(wmParams);

    }

    /**
     * The order matters. mContext and mWindowManager must be set before createEmptyLayout adds its
     * view. setLayout then makes the mouse layer current, and clearing mVisible lets the first
     * show() add it.
     */
    public static void createFloatWindow(Context context) {
        mContext = context;
        mVisible = false;

        // getWindowManager returns the cached manager if one exists, so a later call with a new
        // context keeps the first manager.
        mWindowManager = getWindowManager(context);
        createEmptyLayout();
        setLayout(MOUSE_LAYOUT);
        // Reads the two preference flags that decide whether gun indicators may appear.
        setupAuxiliaryFireDisplay();
    }

    /**
     * Detaches every overlay that is still attached. The main layer is removed only when mVisible
     * is also set. Before KITKAT it is never removed here.
     */
    public static void removeAttachFloatWindow() {
        boolean isAttachedToWindow;

        // View.isAttachedToWindow exists from KITKAT. Below that, the main layer counts as not
        // attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isAttachedToWindow = (mLayout != null)
                    && mLayout.isAttachedToWindow();
        } else {
            isAttachedToWindow = false;
        }
        if (mVisible && isAttachedToWindow) {
            if (mWindowManager != null) {
                mWindowManager.removeView(mLayout);
            }
        }
        // Each overlay is checked for attachment first because WindowManager.removeView throws for
        // a view that is not attached. The picker layer and the empty layer are not in this list.
        if (mWindowManager != null) {
            if (mGun1Layout != null && mGun1Layout.isAttachedToWindow()) {
                mWindowManager.removeView(mGun1Layout);
            }
            if (mGun2Layout != null && mGun2Layout.isAttachedToWindow()) {
                mWindowManager.removeView(mGun2Layout);
            }
            if (mAFAdjustLayout != null && mAFAdjustLayout.isAttachedToWindow()) {
                mWindowManager.removeView(mAFAdjustLayout);
            }
            if (mColorInversionLayout != null && mColorInversionLayout.isAttachedToWindow()) {
                mWindowManager.removeView(mColorInversionLayout);
            }
        }
    }

    /**
     * Settings are saved before the setting layer is removed. mVisible is cleared even if removal
     * throws.
     */
    public static void hide() {
        if (mVisible) {
            // Only the setting layer has state to persist, and it is saved while still attached.
            if (mLayout == mSettingLayout) {
                mSettingLayout.save();
            }

            if (mLayout != null) {
                try {
                    // removeViewImmediate detaches synchronously, so a show right after can add
                    // the same view again without an already-added error.
                    mWindowManager.removeViewImmediate(mLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mVisible = false;
        }
    }

    /**
     * onSettingLayoutShow runs only after the add succeeds, and mVisible is set only then. A
     * failure, including a null mLayout, is logged as the permission tip.
     */
    public static void show() {
        if (!mVisible) {
            try {
                // Every create method sets WindowManager.LayoutParams on its view, which makes
                // this cast hold for both main layers.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) mLayout
                        .getLayoutParams();
                mWindowManager.addView(mLayout, params);
                if (mLayout == mSettingLayout) {
                    mSettingLayout.onSettingLayoutShow();
                }
                mVisible = true;
            } catch (Exception e) {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }

    /**
     * Puts the cursor at (x, y) before attaching the main layer, so its first frame draws at that
     * spot. Unlike show(), it never calls onSettingLayoutShow.
     */
    public static void show(int x, int y) {
        if (!mVisible) {
            try {
                mMouseView.setX(x);
                mMouseView.setY(y);
                mWindowManager.addView(mLayout, mLayout.getLayoutParams());
                mVisible = true;
            } catch (Exception e) {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }

    public static void showGunIndicate(Point position, int gunID, int key) {
        // With display turned off, calls return before any layer is created or changed.
        if (!mAuxiliaryFireDisplay) {
            return;
        }
        // Indicator layers are built on first use, so no preferences or layers are needed before
        // this point.
        if (mGun1Layout == null || mGun2Layout == null) {
            createAuxiliaryFireIndicateLayout();
        }
        // Key 0 means no key, and both indicators are removed.
        if (key == 0) {
            hideGunIndicate();
            return;
        }
        try {
            // Gun 0 shows layer 1 and removes layer 2, and gun 1 does the reverse. Any other gunID
            // changes nothing. Removal comes before the add, so only one indicator is on screen at
            // a time.
            switch (gunID) {
                case 0: {
                    if (mGun2Layout != null && mGun2Layout.isAttachedToWindow()) {
                        mWindowManager.removeViewImmediate(mGun2Layout);
                    }

                    if (mGun1Layout != null && !mGun1Layout.isAttachedToWindow()) {
                        // Adding only when not attached avoids the exception from adding a view
                        // twice. Later calls just move the image and change it.
                        mWindowManager.addView(mGun1Layout, mGun1Layout.getLayoutParams());
                    }

                    if (mGun1Image != null) {
                        setGunImageAndPoint(mGun1Image, position.x, position.y, key);
                    }
                    break;
                }
                case 1: {
                    if (mGun1Layout != null && mGun1Layout.isAttachedToWindow()) {
                        mWindowManager.removeViewImmediate(mGun1Layout);
                    }

                    if (mGun2Layout != null && !mGun2Layout.isAttachedToWindow()) {
                        // The shared params object means using mGun1Layout's params here gives gun
                        // 2 the same full-screen window.
                        mWindowManager.addView(mGun2Layout, mGun1Layout.getLayoutParams());
                    }
                    if (mGun2Image != null) {
                        setGunImageAndPoint(mGun2Image, position.x, position.y, key);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are logged with the exception text, not the permission tip, unlike the other
            // overlay methods.
            Log.e("AccessoryService", e.toString());
        }
    }

    public static void hideGunIndicate() {
        if (mGun1Layout != null && mGun1Layout.isAttachedToWindow()) {
            mWindowManager.removeViewImmediate(mGun1Layout);
        }
        if (mGun2Layout != null && mGun2Layout.isAttachedToWindow()) {
            mWindowManager.removeViewImmediate(mGun2Layout);
        }
    }

    /**
     * Moves the indicator image inside its full-screen layer, where x and y act as screen
     * coordinates, then chooses the image. Each listed key has its own mipmap, and every other key
     * falls to the special image.
     */
    public static void setGunImageAndPoint(ImageView target, int x, int y, int key) {
        target.setX(x);
        target.setY(y);
        switch (key) {
            case 8:
                target.setImageResource(R.mipmap.auxiliary_fire_e);
                break;
            case 26:
                target.setImageResource(R.mipmap.auxiliary_fire_w);
                break;
            case 20:
                target.setImageResource(R.mipmap.auxiliary_fire_q);
                break;
            case 21:
                target.setImageResource(R.mipmap.auxiliary_fire_r);
                break;
            case 30:
                target.setImageResource(R.mipmap.auxiliary_fire_1x);
                break;
            case 31:
                target.setImageResource(R.mipmap.auxiliary_fire_2x);
                break;
            case 32:
                target.setImageResource(R.mipmap.auxiliary_fire_3x);
                break;
            case 33:
                target.setImageResource(R.mipmap.auxiliary_fire_4x);
                break;
            case 34:
                target.setImageResource(R.mipmap.auxiliary_fire_6x);
                break;
            case 35:
                target.setImageResource(R.mipmap.auxiliary_fire_8x);
                break;
            default:
                target.setImageResource(R.mipmap.auxiliary_fire_special);
                break;
        }
    }

    /**
     * Shows a label such as "<name>: <value>". AF_STRING needs at least 11 entries, because keys
     * 0, 30–35, 20, 26, 8 and 21 index positions 0 through 10.
     */
    public static void showAFAdjustValue(final String[] AF_STRING, int key, int value) {
        if (mAFAdjustLayout == null) {
            createAuxiliaryFireAdjustLayout();
        }

        StringBuilder result = new StringBuilder();
        String suffix = "";

        // Keys from 0xA0 up are the no-scope variants of the base keys
        if (key >= 0xA0) {
            // Example: key 161 sets the suffix and becomes key 26. With value 5, the text is
            // AF_STRING[8] followed by the suffix, then ": 5". Keys of 0xA0 or more outside
            // 160–163 keep their code and reach the default branch, which never appends the
            // suffix.
            suffix = mContext.getString(R.string.string_extra_no_scope);
            switch (key) {
                case 160:
                    key = 20;
                    break;
                case 161:
                    key = 26;
                    break;
                case 162:
                    key = 8;
                    break;
                case 163:
                    key = 21;
                    break;
            }
        }

        switch (key) {
            case 0:
                result.append(AF_STRING[0]);
                break;
            case 30:
                result.append(AF_STRING[1]);
                break;
            case 31:
                result.append(AF_STRING[2]);
                break;
            case 32:
                result.append(AF_STRING[3]);
                break;
            case 33:
                result.append(AF_STRING[4]);
                break;
            case 34:
                result.append(AF_STRING[5]);
                break;
            case 35:
                result.append(AF_STRING[6]);
                break;
            case 20:
                result.append(AF_STRING[7]);
                result.append(suffix);
                break;
            case 26:
                result.append(AF_STRING[8]);
                result.append(suffix);
                break;
            case 8:
                result.append(AF_STRING[9]);
                result.append(suffix);
                break;
            case 21:
                result.append(AF_STRING[10]);
                result.append(suffix);
                break;
            default:
                // Keys without their own entry are described by Key.getKeyDescription from the key
                // code narrowed to a byte.
                result.append(Key.getKeyDescription(null, (byte) key, false));
                break;
        }

        result.append(": ");
        result.append(value);

        mAFAdjustValue.setText(result);

        // Refreshes the layout if the label is already attached and adds it otherwise, so repeated
        // calls never add it twice.
        try {
            if (mAFAdjustLayout.isAttachedToWindow()) {
                mWindowManager.updateViewLayout(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
            } else {
                mWindowManager.addView(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
            }
        } catch (Exception e) {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }

    /**
     * Same attach-or-update logic as the other overload, but shows the caller's text as given.
     */
    public static void showAFAdjustValue(String status) {
        if (mAFAdjustLayout == null) {
            createAuxiliaryFireAdjustLayout();
        }

        mAFAdjustValue.setText(status);

        try {
            if (mAFAdjustLayout.isAttachedToWindow()) {
                mWindowManager.updateViewLayout(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
            } else {
                mWindowManager.addView(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
            }
        } catch (Exception e) {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }

    /**
     * The attachment check keeps removeViewImmediate from running on a detached view. Any other
     * failure is logged.
     */
    public static void hideAFAdjustValue() {
        if (mAFAdjustLayout != null && mAFAdjustLayout.isAttachedToWindow()) {
            try {
                mWindowManager.removeViewImmediate(mAFAdjustLayout);
            } catch (Exception e) {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }

    }

    /**
     * Moves only the cursor view inside its layer; the window itself stays put. Failures, such as
     * a call before any mouse layer exists, are printed and do not propagate.
     */
    public static void setPosition(int x, int y) {
        try {
            mMouseView.setX(x);
            mMouseView.setY(y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this while the main layer is hidden. hide removes whatever mLayout holds at that
     * moment, so switching while shown would leave the old layer attached.
     */
    public static void setLayout(int which) {
        switch (which) {
            case MOUSE_LAYOUT: {
                createMouseLayout();
                mLayout = mMouseLayout;
                break;
            }
            case SETTING_LAYOUT: {
                // The setting layer is reused if it exists, which keeps its state across switches.
                // The mouse layer, by contrast, is rebuilt every time.
                if (mSettingLayout == null) {
                    createSettingLayout();
                }
                mLayout = mSettingLayout;
                break;
            }
        }
    }

    /**
     * Builds and shows the saving dialog once, as an overlay window. It cannot be cancelled,
     * touched or focused, so only hideSavingDialog removes it. The permission check uses mContext,
     * while the dialog and its size come from the given context.
     */
    public static void showSavingDialog(Context context) {
        if (mSavingDialog == null) {
            mSavingDialog = new Dialog(context, R.style.progress_dialog);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                String pkg = mContext.getPackageName();
                boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

                if (result) {
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                }
            }

            mSavingDialog.setContentView(R.layout.saving_layout);
            mSavingDialog.setCancelable(false);


            Window window = mSavingDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // Size comes from dimension resources, which keeps the dialog small instead of full
            // screen.
            layoutParams.width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            layoutParams.height = context.getResources().getDimensionPixelOffset(R.dimen.dialog_height);
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            window.setAttributes(layoutParams);

            mSavingDialog.show();
        }
    }

    /**
     * Builds a new dialog on every call, with no stored reference. The single button sits in the
     * negative slot, is labelled with button_ok and calls listener. Because the dialog cannot be
     * cancelled, that button is the only way to close it.
     */
    public static void showTipsDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(context.getString(R.string.button_ok), listener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        // The window type must be set before show(), because the type is applied when the dialog's
        // window is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            String pkg = mContext.getPackageName();
            boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

            if (result) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(layoutParams);

        dialog.show();
    }

    /**
     * Builds the same saving dialog as showSavingDialog, but leaves the cutout mode at its
     * default. Both share mSavingDialog, so whichever runs first wins until hideSavingDialog.
     */
    public static void showUp(Context context){
        if (mSavingDialog == null) {
            mSavingDialog = new Dialog(context, R.style.progress_dialog);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                String pkg = mContext.getPackageName();
                boolean result = mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg) == PackageManager.PERMISSION_GRANTED;

                if (result) {
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                }
            }

            mSavingDialog.setContentView(R.layout.saving_layout);
            mSavingDialog.setCancelable(false);


            Window window = mSavingDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            layoutParams.height = context.getResources().getDimensionPixelOffset(R.dimen.dialog_height);
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            window.setAttributes(layoutParams);

            mSavingDialog.show();
        }
    }

    /**
     * Works in two steps: a null bitmap attaches the inversion layer, and a non-null bitmap
     * updates the image only when the layer is already attached. A frame sent before the null call
     * is therefore dropped.
     */
    public static void showColorInversionImage(Bitmap image) {
        if (image == null) {
            if (mColorInversionLayout != null && !mColorInversionLayout
                    .isAttachedToWindow()) {
                try {
                    mWindowManager.addView(mColorInversionLayout,
                            mColorInversionLayout.getLayoutParams());
                } catch (Exception e) {
                    Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
                }
            }
        } else {
            if (mColorInversionLayout != null && mColorInversionLayout
                    .isAttachedToWindow()) {
                if (mColorInversionImageView.getVisibility() != View.VISIBLE) {
                    // The first real frame makes the view visible, ending the invisible state set
                    // when the layer was built.
                    mColorInversionImageView.setVisibility(View.VISIBLE);
                }
                mColorInversionImageView.setImageBitmap(image);
            }
        }
    }

    public static boolean isColorInversionLayoutShow() {
        return (mColorInversionLayout != null) && mColorInversionLayout
                .isAttachedToWindow();
    }

    /**
     * Turns the inversion filter on the image view on or off. Does nothing until setGame has built
     * the view.
     */
    public static void setColorInversion(boolean isEnable) {
        if (mColorInversionImageView != null) {
            if (isEnable) {
                // Each colour channel becomes 255 minus itself, and alpha is unchanged. For
                // example, red 200 becomes -200 + 255 = 55.
                ColorMatrix cm = new ColorMatrix(
                        new float[]{
                                -1, 0, 0, 0, 255,
                                0, -1, 0, 0, 255,
                                0, 0, -1, 0, 255,
                                0, 0, 0, 1, 0
                        }
                );

                mColorInversionImageView.setColorFilter(new ColorMatrixColorFilter(cm));
            } else {
                mColorInversionImageView.clearColorFilter();
            }
        }
    }

    public static void hideSavingDialog() {
        if (mSavingDialog != null) {
            // Clearing the field lets the next showSavingDialog or showUp build a fresh dialog.
            mSavingDialog.dismiss();
            mSavingDialog = null;
        }
    }

    public static void hideColorInversionLayout() {
        try {
            // Removing a layer that is not attached throws. The exception is printed, so calling
            // this twice does no harm.
            mWindowManager.removeViewImmediate(mColorInversionLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SettingLayout getSettingLayout() {
        return mSettingLayout;
    }

    /**
     * Key input goes to the setting layer only when it is the current main layer. Otherwise the
     * key is ignored.
     */
    public static void setKey(byte key) {
        if (mLayout == mSettingLayout) {
            mSettingLayout.setKey(key);
        }
    }

    /**
     * Must follow createFloatWindow because the create methods use mContext. Each call replaces
     * the key map, the setting layer, the picker layer and the inversion layer. If the setting
     * layer was current, mLayout keeps the earlier instance until setLayout(SETTING_LAYOUT)
     * selects the new one.
     */
    public static void setGame(String gameName) {
        mGameName = gameName;

        mAuxiliaryFireString = new SparseArray<>();
        // Utility fills the map for the given game. The picker built next takes its entries and
        // their order from this map.
        Utility.initializeAuxiliaryFireString(mAuxiliaryFireString, mGameName);

        createSettingLayout();
        createAuxiliaryFireLayout();
        createColorInversionLayout();
    }

    /**
     * Only forwarded when the setting layer is the current main layer.
     */
    public static void showControlPanel() {
        if (mLayout == mSettingLayout) {
            mSettingLayout.showControlPanel();
        }
    }

    public static void hideControlPanel() {
        if (mLayout == mSettingLayout) {
            mSettingLayout.hideControlPanel();
        }
    }

    /**
     * Attaches the picker layer either fully opaque (alpha 1) or fully transparent (alpha 0). It
     * is attached in both cases; only its visibility differs. Adding it while already attached
     * throws and is logged as the permission tip.
     */
    public static void showAuxiliaryFireLayout(boolean setBlack) {
        try {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mAuxiliaryFireLayout
                    .getLayoutParams();

            if (setBlack) {
                params.alpha = 1.0f;
            } else {
                params.alpha = 0.0f;
            }

            mWindowManager.addView(mAuxiliaryFireLayout, params);
        } catch (Exception e) {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }

    /**
     * Exceptions, including from a picker layer that is not attached, are printed and not
     * rethrown.
     */
    public static void hideAuxiliaryFireLayout() {
        try {
            mWindowManager.removeViewImmediate(mAuxiliaryFireLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the picker to the given key and returns that key, or returns -1 for an unknown key and
     * leaves the picker alone. Example with keys {8, 20, 39}: key 20 is at position 1, so the
     * picker goes to index 2, and key 39 goes to index 0.
     */
    public static int setAuxiliaryFire(int key) {
        if (mAuxiliaryFireString.get(key) != null) {
            if (mAuxiliaryFireString.indexOfKey(39) >= 0) {
                if (key == 39) {
                    numberPicker.setValue(0);
                } else {
                    numberPicker.setValue(mAuxiliaryFireString.indexOfKey(key) + 1);
                }
            } else {
                numberPicker.setValue(mAuxiliaryFireString.indexOfKey(key));
            }

            return key;
        } else {
            return -1;
        }
    }

    /**
     * Moves the picker one step up, stopping at the maximum, and converts the index back to a key.
     * Example with keys {8, 20, 39}: index 0 becomes 1, giving keyAt(0) = 8. At the maximum index
     * 2, the result is keyAt(1) = 20.
     */
    public static int increaseAuxiliaryFire() {
        int key;
        int value;

        if (numberPicker.getValue() == numberPicker.getMaxValue()) {
            value = numberPicker.getMaxValue();
        } else {
            value = numberPicker.getValue();
            value++;
            numberPicker.setValue(value);
        }

        if (mAuxiliaryFireString.indexOfKey(39) >= 0) {
            // The minus one undoes the shift made by placing key 39 at index 0.
            key = mAuxiliaryFireString.keyAt(value - 1);
        } else {
            key = mAuxiliaryFireString.keyAt(value);
        }
        return key;
    }

    /**
     * Moves the picker one step down, stopping at 0, and converts the index back to a key.
     */
    public static int decreaseAuxiliaryFire() {
        int key;
        int value;

        if (numberPicker.getValue() == numberPicker.getMinValue()) {
            value = numberPicker.getMinValue();
        } else {
            value = numberPicker.getValue();
            value--;
            numberPicker.setValue(value);
        }

        if (mAuxiliaryFireString.indexOfKey(39) >= 0) {
            if (value == 0) {
                // Example with keys {8, 20, 39}: stepping from 1 to 0 returns keyAt(2), which is
                // 39, the key shown at index 0. Stepping from 2 to 1 returns keyAt(0) = 8.
                key = mAuxiliaryFireString.keyAt(mAuxiliaryFireString.size() - 1);
            } else {
                key = mAuxiliaryFireString.keyAt(value - 1);
            }

        } else {
            key = mAuxiliaryFireString.keyAt(value);
        }

        return key;
    }

    /**
     * Reads the app's default preference file, named after the package with "_preferences"
     * appended. Both flags default to true, so indicators stay allowed unless a setting turns one
     * off.
     */
    private static void setupAuxiliaryFireDisplay() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        boolean enableAF = preferences.getBoolean(mContext.getString(R.string.setting_auxiliary_fire), true);
        boolean displayAF = preferences.getBoolean(mContext.getString(R.string.setting_display_auxiliary_fire), true);

        if (enableAF && displayAF) {
            mAuxiliaryFireDisplay = true;
        } else {
            mAuxiliaryFireDisplay = false;
        }
    }

    /**
     * Turning display off removes both indicators at once. Turning it on shows nothing until the
     * next showGunIndicate call.
     */
    public static void setAuxiliaryFireDisplay(Boolean enable) {
        mAuxiliaryFireDisplay = enable;
        if (!enable) {
            hideGunIndicate();
        }
    }

    /**
     * Forwarded only once a setting layer exists, whether or not it is the current main layer.
     */
    public static void indicateAFChange() {
        if (mSettingLayout != null) {
            mSettingLayout.indicateAFChange();
        }
    }

    /**
     * Looks up the window service once and caches it in the static field. Every later call,
     * whatever the context, returns that first instance.
     */
    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
}
