/*
 * Tells the ROM maker from Build.MANUFACTURER, lowercased and matched as a substring, so any name
 * containing the word counts.
 */
package kent.game.assistant.service.float_window.rom;

import android.os.Build;

public class RomUtils {

    public static boolean checkIsHuaweiRom() {
        return Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    public static boolean checkIsVivoRom() {
        return Build.MANUFACTURER.toLowerCase().contains("vivo");
    }
}
