package kent.game.assistant.service.float_window.rom;

import android.view.WindowManager;

public class HuaweiUtils {

    /**
     * Huawei's flag that lets a window use the display cutout.
     */
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * Sets the cutout flag through Huawei's LayoutParamsEx; on other ROMs that class is missing
     * and nothing changes.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(WindowManager.LayoutParams params) {
        try {
            Class<?> layoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Object instance = layoutParamsEx.getConstructor(WindowManager.LayoutParams.class)
                    .newInstance(params);
            layoutParamsEx.getMethod("addHwFlags", int.class).invoke(instance, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            // Not a Huawei ROM.
        }
    }
}
