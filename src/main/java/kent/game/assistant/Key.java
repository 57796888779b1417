package kent.game.assistant;

import android.content.Context;

/**
 * Names of the accessory's key codes, which are USB HID keyboard usage ids. A '|' in a name
 * separates the lines it is drawn on.
 */
public class Key {

    private static final String[] MODIFIERS = {
            "Left|Ctrl", "Left|Shift", "Left|Alt", "Left|Win",
            "Right|Ctrl", "Right|Shift", "Right|Alt", "Right|Win"
    };

    private static final String[] SYMBOLS = {
            "Enter", "Esc", "Back|Space", "Tab", "Space", "-", "=", "[", "]", "\\", "#", ";", "'",
            "`", ",", ".", "/", "Caps|Lock"
    };

    /**
     * @param context   unused; names are the same in every language
     * @param key       the usage id; values above 127 arrive as negative bytes
     * @param multiLine keep the '|' that splits a two-word name into lines, else a space
     */
    public static String getKeyDescription(Context context, byte key, boolean multiLine) {
        int code = key & 0xFF;
        String name;
        if (code >= 4 && code <= 29) {
            name = String.valueOf((char) ('A' + code - 4));
        } else if (code >= 30 && code <= 38) {
            name = String.valueOf(code - 29);
        } else if (code == 39) {
            name = "0";
        } else if (code >= 40 && code <= 57) {
            name = SYMBOLS[code - 40];
        } else if (code >= 58 && code <= 69) {
            name = "F" + (code - 57);
        } else if (code >= 79 && code <= 82) {
            name = new String[]{"Right", "Left", "Down", "Up"}[code - 79];
        } else if (code >= 224 && code <= 231) {
            name = MODIFIERS[code - 224];
        } else {
            name = String.format("Key|%02X", code);
        }
        return multiLine ? name : name.replace('|', ' ');
    }
}
