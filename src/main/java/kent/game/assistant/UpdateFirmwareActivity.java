package kent.game.assistant;

import android.app.Activity;

public class UpdateFirmwareActivity extends Activity {

    public void updateFirmware() {
    }
}
