package kent.game.assistant;

import android.app.Activity;

public class MainActivity extends Activity {
}
