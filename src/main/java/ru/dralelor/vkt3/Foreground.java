package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс Foreground.java
 * ---------------
 * Следит, видна ли хотя бы одна активити приложения, и сообщает слушателям о переходе приложения
 * на передний план и в фон.
 */

public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Time after a pause before the app counts as in the background, so that moving from one
     * activity to the next (pause of the old one, then resume of the new one) is not reported.
     */
    private static final long CHECK_DELAY = 500;
    private static Foreground instance;
    private Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private int resumedCount = 0;
    private boolean foreground = false;

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (foreground && resumedCount == 0) {
                foreground = false;
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onBecameBackground();
                }
            }
        }
    };

    /**
     * Registers the tracker once per application object and returns it.
     */
    public static Foreground init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Context context) {
        return init((Application) context.getApplicationContext());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        handler.removeCallbacks(backgroundCheck);
        if (!foreground) {
            foreground = true;
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
        handler.removeCallbacks(backgroundCheck);
        handler.postDelayed(backgroundCheck, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
