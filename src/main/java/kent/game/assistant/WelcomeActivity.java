package kent.game.assistant;

import android.app.Activity;
import android.content.Context;

public class WelcomeActivity extends Activity {

    public static void setProgressDecr(Context context, String text) {
    }

    public void checkConnected() {
    }
}
