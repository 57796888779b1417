package kent.game.assistant;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the activity in front in Activity, for code that has no activity of its own (the services
 * and WelcomeActivity.setProgressDecr).
 */
public class GameAssistantApplication extends Application {

    public static android.app.Activity Activity;

    private static Context sContext;

    static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                Activity = activity;
            }

            @Override
            public void onActivityStarted(android.app.Activity activity) {
            }

            @Override
            public void onActivityResumed(android.app.Activity activity) {
                Activity = activity;
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
            }

            @Override
            public void onActivityStopped(android.app.Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
                if (Activity == activity) {
                    Activity = null;
                }
            }
        });
    }
}
