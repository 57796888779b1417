package kent.game.assistant.service.float_window;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The key-setting layer. Smallest compiling form; finished under its own issue.
 */
public class SettingLayout extends FrameLayout {

    public SettingLayout(Context context) {
        super(context);
    }

    /**
     * The name under which the clicks of game's key are stored (ContinuteClickMappingView.save);
     * AccessoryService reads the same name to tap them.
     */
    public static String getClicksName(String game, byte key) {
        return game + "_clicks_" + (key & 0xFF);
    }

    public void setGame(String game) {
    }

    public void save() {
    }

    public void onSettingLayoutShow() {
    }

    public void setKey(byte key) {
    }

    public void showControlPanel() {
    }

    public void hideControlPanel() {
    }

    public void indicateAFChange() {
    }
}
