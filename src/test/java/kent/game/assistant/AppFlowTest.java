package kent.game.assistant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kent.game.assistant.host.Host;
import kent.game.assistant.service.accessory.AccessoryService;
import kent.game.assistant.service.float_window.FloatWindowService;

/**
 * The app's start, game list and firmware flows as a user runs them (J1, J3-J6).
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void servicesStopWithMainActivity() {
        Host.launch(MainActivity.class, null);
        Host.step();
        assertNotNull(Host.service(AccessoryService.class));
        Host.ACTIVITIES.get(0).destroy();
        Host.step();
        assertNull(Host.service(AccessoryService.class));
        assertNull(Host.service(FloatWindowService.class));
    }
}
