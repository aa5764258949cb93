/*
 * Drives the personal, settings and main screens in Robolectric against servers reached over HTTP,
 * checking what each screen shows, where focus and clicks lead, and what logging out tears down.
 * Each test signs in through TestHost first. openPersonal walks from the main screen to the
 * personal screen once the token refresher has settled, and nas() asks the server directly so that
 * figures on screen can be compared with the server's own. ShadowBeta replaces Bugly's upgrade
 * lookup with a static field that one test fills and the @After hook clears.
 */
package com.alvoza.tv.example;

import static com.alvoza.tv.example.TestHost.startNext;
import static com.alvoza.tv.example.TestHost.call;
import static com.alvoza.tv.example.TestHost.press;
import static com.alvoza.tv.example.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvoza.tv.example.api.GetUserSpaceAPI;
import com.alvoza.tv.example.api.GetVersionAPI;
import com.alvoza.tv.example.api.LoginAPI;
import com.alvoza.tv.example.db.UserKeeper;
import com.alvoza.tv.example.http.OkhttpUtil;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.TokenManage;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.model.music.MusicPlayManager;
import com.alvoza.tv.example.ui.AppSettingActivity;
import com.alvoza.tv.example.ui.LauncherActivity;
import com.alvoza.tv.example.ui.LoginActivity;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.ui.PersonalActivity;
import com.alvoza.tv.example.utils.FileUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sun.misc.Unsafe;

/**
 * Registers ShadowBeta for every test in the class, so Beta.getUpgradeInfo returns the static
 * field instead of asking Bugly.
 */
@Config(shadows = PersonalSettingsTest.ShadowBeta.class)
public class PersonalSettingsTest extends AppTest {

    /** Bugly's upgrade info, as its upgrade server would have left it (no such server here). */
    @Implements(Beta.class)
    public static class ShadowBeta {
        /**
         * Static, so a value set by one test stays for the next unless noUpgrade resets it; null
         * means no upgrade is offered.
         */
        static UpgradeInfo info;

        @Implementation
        protected static UpgradeInfo getUpgradeInfo() {
            return info;
        }
    }

    @After
    public void noUpgrade() {
        // Without this reset, the upgrade set by upgradePopupOnlyWhenBuglyHasUpgradeInfo would
        // reach later tests that expect the newest-version text.
        ShadowBeta.info = null;
    }

    @Test
    public void personalScreenShowsUserDeviceAndDiskAndKeepsFocusOnSettings() throws Exception {
        PersonalActivity personal = openPersonal();
        TextView device = personal.findViewById(R.id.tv_device_name);
        TextView space = personal.findViewById(R.id.tv_space_text);
        // Both texts are filled from server answers after the screen opens, so the looper runs
        // until neither is empty.
        waitFor(() -> device.length() > 0 && space.length() > 0);
        assertEquals("demo", text(personal, R.id.tv_user_name));
        assertEquals("Home NAS", device.getText().toString());
        JSONObject vfs = nas("/oneapi/sys", "hdsmart").getJSONObject("vfs");
        // Total bytes are blocks times fragment size, and used is total minus the available
        // blocks: for example, blocks 1000, frsize 4096 and bavail 250 give a total of 4,096,000
        // and used 3,072,000.
        long total = vfs.getLong("blocks") * vfs.getLong("frsize");
        long used = total - vfs.getLong("bavail") * vfs.getLong("frsize");
        assertTrue(space.getText().toString().endsWith(" / " + FileUtils.fmtFileSize(total)));
        int progress = ((ProgressBar) personal.findViewById(R.id.space_progress)).getProgress();
        // The bar must show the used percent with a floor of 1, within 1 for rounding. The example
        // above gives 3,072,000*100/4,096,000 = 75, and a disk so empty that the division gives 0
        // must still show 1.
        assertEquals(Math.max(1, used * 100 / total), progress, 1);

        // From the logout button, DPAD right must move focus to the settings button.
        personal.findViewById(R.id.btn_logout).requestFocus();
        press(personal, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(personal.findViewById(R.id.btn_setting).isFocused());
        personal.findViewById(R.id.btn_setting).performClick();
        // Takes the settings activity that the click asked for, so later checks of started
        // activities do not pick it up.
        startNext(AppSettingActivity.class);

        personal.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(personal.getString(R.string.tip_logout), text(dialog, R.id.widget_dialog_message));
        // Declining the logout dialog must close it and leave the saved user logged in.
        dialog.findViewById(R.id.widget_dialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(UserKeeper.get().isLogout());
        // Built with no intent extras, the screen must still show the name from the current
        // session.
        PersonalActivity noExtras = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(SessionManager.getUserInfo().getName(), text(noExtras, R.id.tv_user_name));
    }

    @Test
    public void logoutFromPersonalEndsSessionStopsRefreshAndMusicAndShowsLogin() throws Exception {
        PersonalActivity personal = openPersonal();
        String session = SessionManager.getUserInfo().getSession();
        // The player is read from MusicPlayManager's private field so that the test can start
        // playback, which logout must stop.
        MediaPlayer player = ReflectionHelpers.getField(MusicPlayManager.getInstance(), "mediaPlayer");
        // ShadowMediaPlayer needs media info registered for a data source before prepare; here it
        // is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://nas/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.setDataSource("http://nas/a.mp3");
        player.prepare();
        player.start();

        confirmLogout(personal, R.id.btn_logout);
        Intent login = TestHost.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK means the login screen replaces the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(UserKeeper.get().isLogout());
        // Reading the refresher's private flag confirms that logout stopped the token refresh.
        assertFalse(ReflectionHelpers.<Boolean>getField(TokenManage.getInstance(), "isRefreshing"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

        // Holds the session from before logout. The version request made with it must now fail
        // with -40001, because get(1) is the code that follows the listener method's name.
        UserInfo old = new UserInfo("u", "sn", SessionManager.getUserInfo().getAddress(), session, "", 0);
        assertEquals(-40001, call(GetVersionAPI.OnVersionListener.class, l -> new GetVersionAPI(old).listener(l).version()).get(1));
        // After logout, starting the launcher must lead to login, not to main.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        startNext(LoginActivity.class);
    }

    @Test
    public void refusedLogoutFromSettingsStillShowsLogin() throws Exception {
        UserInfo user = TestHost.signIn();
        // The server refuses this session, so the logout request itself fails; the app must still
        // mark the user logged out and open login.
        user.setSession("refused-session");
        SessionManager.getInstance().update(user);
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        confirmLogout(settings, R.id.layout_logout);
        Intent login = TestHost.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(UserKeeper.get().isLogout());
    }

    @Test
    public void settingsShowsCacheCleansItAfterAskingAndSaysNewest() throws Exception {
        PersonalActivity personal = openPersonal();
        File cache = app.getExternalCacheDir();
        // A 2048-byte entry, a 10-byte hidden trace file and a 10-byte log add up to about 2 KB,
        // and all three must be gone after cleaning.
        File glideEntry = write(new File(cache, "entry.0"), 2048), trace = write(new File(cache, ".trace"), 10);
        File log = write(new File(com.alvoza.tv.example.constant.ServerAPIs.LOG_DIR, "a.log"), 10);
        personal.findViewById(R.id.btn_setting).performClick();
        AppSettingActivity settings = startNext(AppSettingActivity.class);
        // About 2 KB of files makes the size text end in KB rather than MB.
        assertTrue(text(settings, R.id.tv_space_cache).endsWith("KB"));

        settings.findViewById(R.id.layout_clean_cache).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.tip_clean_cache), text(dialog, R.id.widget_dialog_message));
        dialog.findViewById(R.id.widget_dialog_yes).performClick();
        // The size text drops to 0 MB at once, while the entry file may be deleted later, which is
        // why the next lines wait for it.
        assertEquals("0 MB", text(settings, R.id.tv_space_cache));
        assertFalse(dialog.isShowing());
        waitFor(() -> !glideEntry.exists());
        assertFalse(trace.exists() || log.exists());

        // With ShadowBeta.info null, the version row reads as newest and clicking upgrade only
        // shows a toast.
        assertEquals(settings.getString(R.string.text_version_newest), text(settings, R.id.tv_app_version));
        settings.findViewById(R.id.layout_upgrade).performClick();
        assertEquals(settings.getString(R.string.tip_version_newest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSizeTextZeroIsShownAsZeroMb() throws Exception {
        // Emptying the external cache first makes the computed size zero, which must show as 0 MB.
        for (File f : app.getExternalCacheDir().listFiles()) {
            f.delete();
        }
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals("0 MB", text(settings, R.id.tv_space_cache));
    }

    @Test
    public void upgradePopupOnlyWhenBuglyHasUpgradeInfo() throws Exception {
        TestHost.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper three seconds so that any delayed upgrade check has run; with
        // no info, no popup may be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(upgradePopup());

        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates an UpgradeInfo without running any constructor, and its public
        // fields are then set by hand.
        UpgradeInfo info = (UpgradeInfo) ((Unsafe) unsafe.get(null)).allocateInstance(UpgradeInfo.class);
        info.versionName = "2.0.0";
        // 3 * 1024 * 1024 = 3,145,728 bytes, which the popup must show as 3.00 MB.
        info.fileSize = 3 * 1024 * 1024;
        // Epoch milliseconds, which the popup formats as year-month-day.
        info.publishTime = 1600000000000L;
        info.newFeature = "Faster browsing";
        ShadowBeta.info = info;
        // A second main screen now finds the info and shows the popup, possibly after a delay, so
        // the next line waits.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> upgradePopup() != null);
        Dialog popup = upgradePopup();
        assertEquals("版本：2.0.0", text(popup, R.id.txt_ver));
        assertEquals("大小：3.00 MB", text(popup, R.id.txt_size));
        assertEquals("发布时间：2020-09-13", text(popup, R.id.txt_time));
        assertEquals("Faster browsing", text(popup, R.id.txt_content));

        // Settings reads the same upgrade info, so its version row announces a new version, and
        // clicking the row reopens the popup once the first one is dismissed.
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.text_setting_has_new_version), text(settings, R.id.tv_app_version));
        popup.dismiss();
        settings.findViewById(R.id.layout_upgrade).performClick();
        assertEquals("版本：2.0.0", text(upgradePopup(), R.id.txt_ver));
    }

    @Test
    public void versionSpaceAndPasswordLoginWorkAgainstNas() throws Exception {
        UserInfo user = TestHost.signIn();
        // call puts the listener method's name first, so get(1) is the first answer argument, here
        // the version string.
        assertEquals("1.0.0-nasstub", call(GetVersionAPI.OnVersionListener.class,
                l -> new GetVersionAPI(user).listener(l).version()).get(1));
        List<Object> space = call(GetUserSpaceAPI.OnSpaceListener.class,
                l -> new GetUserSpaceAPI(user, "/oneapi/user", "space").listener(l).query(user.getName()));
        // The app reports the quota in bytes while the server's figure is shifted left 30 bits: a
        // space of 2 becomes 2 << 30 = 2,147,483,648.
        assertEquals(nas("/oneapi/user", "space").getLong("space") << 30, space.get(1));
        assertTrue((Long) space.get(2) > 0);
        assertEquals("onSuccess", call(LoginAPI.OnLoginListener.class,
                l -> new LoginAPI("00:11:22:33:44:55", user.getAddress()).listener(l).login("admin", "admin")).get(0));
    }

    @Test
    public void versionSpaceAndPasswordLoginReportRefusals() throws Exception {
        UserInfo user = TestHost.signIn();
        user.setSession("refused-session");
        List<Object> version = call(GetVersionAPI.OnVersionListener.class, l -> new GetVersionAPI(user).listener(l).version());
        // subList(0, 2) compares only the name and the code, leaving any later argument unchecked.
        assertEquals(Arrays.asList("onFailure", -40001), version.subList(0, 2));
        List<Object> space = call(GetUserSpaceAPI.OnSpaceListener.class,
                l -> new GetUserSpaceAPI(user, "/oneapi/user", "space").listener(l).query(user.getName()));
        assertEquals(Arrays.asList("onFailure", -40001), space.subList(0, 2));
        List<Object> login = call(LoginAPI.OnLoginListener.class,
                l -> new LoginAPI("00:11:22:33:44:55", user.getAddress()).listener(l).login("admin", "wrong"));
        // A wrong password fails with its own code and the app's login-failed message, so the
        // whole answer is compared.
        assertEquals(Arrays.asList("onFailure", -40005, app.getString(R.string.http_error_login_failed)), login);
    }

    /**
     * Signs in and opens main, then waits for main's nickname and a replaced session before
     * clicking through to the personal screen.
     */
    private static PersonalActivity openPersonal() throws Exception {
        String first = TestHost.signIn().getSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the token refresher's first round (new token, then NAS sign-in) is over before the user acts
        waitFor(() -> ReflectionHelpers.getField(main, "nickName") != null
                && !first.equals(SessionManager.getUserInfo().getSession()));
        // Half a second more of looper running, measured on the wall clock, before the click.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        main.findViewById(R.id.layout_nav_top_personal).performClick();
        return startNext(PersonalActivity.class);
    }

    /** The NAS's own answer, asked for without the app. */
    private static JSONObject nas(String api, String method) throws Exception {
        // The body carries the method and the current session. The answer's data object is
        // returned, and getJSONObject throws if it is missing.
        String body = new JSONObject().put("method", method).put("session", SessionManager.getUserInfo().getSession()).toString();
        Request request = new Request.Builder().url("http://" + SessionManager.getUserInfo().getAddress() + api)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        // try-with-resources closes the response and its body.
        try (Response response = OkhttpUtil.getUnsafeOkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    private static Dialog upgradePopup() {
        // The upgrade popup is told apart from other dialogs by its txt_ver view. Only a showing
        // one counts, so a dismissed popup gives null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.txt_ver) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void confirmLogout(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The confirm dialog is taken as the latest one shown, so it must be the one the click
        // just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_dialog_yes).performClick();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static File write(File file, int size) throws Exception {
        // Creates any missing parent folders, such as the log directory, then writes size zero
        // bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
