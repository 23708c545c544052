package com.zenrotro.speedtrap;

import android.os.Looper;

import com.zenrotro.speedtrap.global.SpeedTrapApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test plumbing: SpeedTrapApp keeps its database in a static field, which would outlive the
 * application Robolectric makes for each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Gives this test's application a database of its own, as a fresh process would have. */
    public static SpeedTrapApp freshApp() throws Exception {
        Field field = SpeedTrapApp.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(null, null);
        SpeedTrapApp app = (SpeedTrapApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** Lets the main looper and background work (AsyncTasks, loaders, own threads) run until quiet. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
