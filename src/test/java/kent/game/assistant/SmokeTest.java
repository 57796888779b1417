package kent.game.assistant;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kent.game.assistant.host.Host;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;
import kent.game.assistant.service.ActionController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Host.reset();
        WelcomeActivity activity = Host.launch(WelcomeActivity.class, null);
        ActionController.getInstance().startService(activity, new android.os.Handler());
        Host.idle(100);
        assertNotNull(Host.service(AccessoryService.class));
        assertNotNull(Host.service(FloatWindowService.class));
    }
}
