package kent.game.assistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kent.game.assistant.GameAssistantApplication;
import kent.game.assistant.UpdateManager;
import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.FloatWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does Android's part for the app under Robolectric: creates the services it starts, destroys
 * those it stops, starts the activities it asks for, and lets time pass on the main looper while
 * the app's own threads run.
 */
public class Host {

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    public static final List<ActivityController<? extends Activity>> ACTIVITIES = new ArrayList<>();

    /**
     * Every intent the app started an activity with, in order.
     */
    public static final List<Intent> STARTED = new ArrayList<>();

    /**
     * A new start: the app's process-wide singletons and static windows are cleared as a new
     * process would have them.
     */
    public static void reset() {
        sServices.clear();
        ACTIVITIES.clear();
        STARTED.clear();
        clearStatics(ActionController.getInstance(), ActionController.class);
        clearStatics(null, FloatWindowManager.class);
        clearStatics(null, UpdateManager.class);
        GameAssistantApplication.Activity = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void clearStatics(Object target, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isFinal(field.getModifiers())
                    || Modifier.isStatic(field.getModifiers()) == (target != null)) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(target, field.getType() == boolean.class ? (Object) false : null);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs a game that the launcher can start.
     */
    public static void installGame(String packageName) {
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = packageName;
        game.activityInfo.name = packageName + ".Game";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), game);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = sServices.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Starts an activity, with intent when one is given, as a user or the system would.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        ACTIVITIES.add(controller);
        controller.setup();
        return controller.get();
    }

    /**
     * One round of Android's work: finished activities destroyed, services started or stopped,
     * activities started.
     */
    @SuppressWarnings("unchecked")
    public static void step() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(ACTIVITIES)) {
            if (controller.get().isFinishing()) {
                ACTIVITIES.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller =
                    sServices.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = sServices.get(component.getClassName());
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                sServices.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            STARTED.add(intent);
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app().getPackageName())) {
                continue;
            }
            try {
                startActivity(intent, (Class<? extends Activity>) Class.forName(component.getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void startActivity(Intent intent, Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        ACTIVITIES.add(controller);
        controller.setup();
    }

    /**
     * Lets ms of time pass: the app's threads run in real time, the main looper's clock moves
     * with them, and Android's part is done after each slice.
     */
    public static void idle(long ms) {
        long slice = 20;
        for (long passed = 0; passed < ms; passed += slice) {
            try {
                Thread.sleep(slice);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            step();
        }
    }

    /**
     * Idles until condition holds, at most ms; returns whether it held.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long ms) {
        for (long passed = 0; passed < ms; passed += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(20);
        }
        return condition.getAsBoolean();
    }
}
