package kent.game.assistant;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.WindowManager;

public class Utility {

    /**
     * The auxiliary-fire keys in the order of R.array.array_auxiliary_fire: off (key 0), the
     * scopes 1 to 6 (keys 30 to 35), then Q, W, E and R.
     */
    private static final int[] AUXILIARY_FIRE_KEYS = {39, 30, 31, 32, 33, 34, 35, 20, 26, 8, 21};

    /**
     * Fills point with the real size of the display, system bars included.
     */
    public static void getSize(Point point) {
        WindowManager windowManager = (WindowManager) GameAssistantApplication.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(point);
    }

    public static Point getSize() {
        Point point = new Point();
        getSize(point);
        return point;
    }

    /**
     * Puts each auxiliary-fire key with its label into map; the picker needs at least one entry.
     */
    public static void initializeAuxiliaryFireString(SparseArray<String> map, String game) {
        String[] labels = GameAssistantApplication.getContext().getResources()
                .getStringArray(R.array.array_auxiliary_fire);
        for (int i = 0; i < AUXILIARY_FIRE_KEYS.length; i++) {
            map.put(AUXILIARY_FIRE_KEYS[i], labels[i]);
        }
    }
}
