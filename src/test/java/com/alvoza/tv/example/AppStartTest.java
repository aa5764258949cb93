package com.alvoza.tv.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.alvoza.tv.example.ui.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsSplashWithVersionAndBindsService() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(AppApplication.getService());
        assertEquals("v 1.0.0", ((TextView) launcher.findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void everyScreenInflatesItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        int[] layouts = {R.layout.activity_main, R.layout.activity_login, R.layout.activity_personal,
                R.layout.activity_app_setting, R.layout.activity_audio_player,
                R.layout.layout_viewer_picture, R.layout.activity_image_viewer};
        for (int layout : layouts) {
            assertNotNull(inflater.inflate(layout, null));
        }
    }
}
