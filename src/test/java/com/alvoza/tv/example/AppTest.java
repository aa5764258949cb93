package com.alvoza.tv.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvoza.tv.example.model.TokenManage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test is a new start of the app; Robolectric keeps the static state of one test's classes
 * for the next, so what a new process would not have is undone after each test. The user has
 * granted the storage permissions that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    private final List<Activity> resumed = new ArrayList<>();

    @Before
    public void startProcess() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    /**
     * Ends what a killed process would end: the screens' pollers (pausing a screen pauses its
     * poller), the token refresher, answers on the way, Glide.
     */
    @After
    public void endProcess() throws Exception {
        try {
            for (Activity activity : new ArrayList<>(resumed)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            }
            TokenManage.getInstance().stop();
            // requests and Glide's downloads (OkHttp names a thread after the URL it fetches) end
            // before Glide does (a refused one would crash the JVM through Bugly)
            TestHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            endGlide();
        }
    }

    private static void endGlide() throws Exception {
        Glide.tearDown();
        for (String name : new String[]{"isTagUsedAtLeastOnce", "tagId"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? 0 : false);
        }
    }
}
