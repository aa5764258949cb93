/*
 * Starts the launcher screen, runs its queued main-thread work, then checks that the application
 * holds a service and that the splash shows the version text.
 */
package com.alvoza.tv.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.alvoza.tv.example.ui.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsSplashWithVersionAndBindsService() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs the tasks posted during setup; the service and the version text are checked only
        // after they run.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(AppApplication.getService());
        assertEquals("v 1.0.0", ((TextView) launcher.findViewById(R.id.txt_version)).getText().toString());
    }
}
