/*
 * Checks sign-in end to end against servers reached over HTTP: where the launcher sends saved,
 * missing or refused users, and how the QR-code login screen reacts when the phone scans, approves
 * or cancels a code or lets it expire. It also covers token refresh on the main screen and how the
 * API classes report failures. Screens are built with Robolectric, the phone's actions go through
 * TestHost.phone, and each started activity is taken with nextStarted, so the tests follow the
 * app's navigation in order.
 */
package com.alvoza.tv.example;

import static com.alvoza.tv.example.TestHost.call;
import static com.alvoza.tv.example.TestHost.phone;
import static com.alvoza.tv.example.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoza.tv.example.api.GenCodeDetailAPI;
import com.alvoza.tv.example.api.ListDirAPI;
import com.alvoza.tv.example.db.UserKeeper;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OkhttpUtil;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.LauncherActivity;
import com.alvoza.tv.example.ui.LoginActivity;
import com.alvoza.tv.example.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class SignInTest extends AppTest {

    /**
     * Class name of the next activity the app asks for; it waits for that activity and runs
     * Dexter's permission screen on the way.
     */
    private static String nextStarted() {
        return TestHost.nextStarted().getComponent().getClassName();
    }

    @Test
    public void savedUserIsSignedInAgainAtStart() throws Exception {
        TestHost.signIn();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // A saved user whose session is accepted goes straight to main.
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void noUserOrRefusedTokenGoesToLogin() throws Exception {
        // With no session stored, the launcher has no user to resume.
        SessionManager.getInstance().update(null);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted());

        UserInfo user = TestHost.signIn();
        // The server refuses this token, so the launcher must fall back to login even though a
        // user is saved.
        user.setSession("refused-token");
        SessionManager.getInstance().update(user);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void qrCodeScannedThenApprovedSavesUserAndOpensMain() throws Exception {
        SessionManager.getInstance().update(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView code = login.findViewById(R.id.invite_code);
        // The QR image is set only after the code request is answered, so the looper runs until it
        // appears.
        waitFor(() -> code.getDrawable() != null);

        // The scan is posted with an empty code and must still move the tip to scan_success.
        phone("scan", "");
        TextView tip = login.findViewById(R.id.login_tip1);
        waitFor(() -> tip.getText().toString().equals(login.getString(R.string.scan_success)));

        phone("approve", "");
        // the TV is busy for 3 s: the polls due meanwhile then all find the code approved
        Thread.sleep(3000);
        assertEquals(MainActivity.class.getName(), nextStarted());
        // For two more seconds no further activity may be started, so late polls must not open
        // main a second time.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).getNextStartedActivity());
        UserInfo saved = UserKeeper.get();
        assertTrue(saved.getSession().length() > 0);
        // The saved user must carry a non-empty session and the expected NAS address.
        assertEquals("nas.home.example:8080", saved.getAddress());
    }

    @Test
    public void cancelledCodeShowsItsDialogAndOkOrCentreAsksForANewCode() throws Exception {
        SessionManager.getInstance().update(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView code = login.findViewById(R.id.invite_code);
        waitFor(() -> code.getDrawable() != null);
        Drawable first = code.getDrawable();
        // DPAD centre on the login screen asks for a fresh code.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Compared by identity, so any new drawable object counts as a new code.
        waitFor(() -> code.getDrawable() != first);

        Drawable second = code.getDrawable();
        phone("cancel", "");
        TextView tip = login.findViewById(R.id.login_tip1);
        waitFor(() -> tip.getText().toString().equals(login.getString(R.string.tip_Text1_failed)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the cancel dialog requests another code and resets the tip to its default.
        dialog.findViewById(R.id.widget_auth_yes).performClick();
        waitFor(() -> code.getDrawable() != second);
        assertEquals(login.getString(R.string.tip_Text1_default), tip.getText().toString());
    }

    @Test
    public void expiredCodeShowsItsDialogAndOkAsksForANewCode() {
        SessionManager.getInstance().update(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView code = login.findViewById(R.id.invite_code);
        waitFor(() -> code.getDrawable() != null);
        Drawable expired = code.getDrawable();
        TextView tip = login.findViewById(R.id.login_tip2);
        // the stand-in's codes live 15 s in CI and here (CODE_TTL_SECONDS)
        waitFor(() -> tip.getText().toString().equals(login.getString(R.string.tip_Text2_timeout)));
        // The timeout dialog is the latest one shown, and its OK button asks for a new code.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_auth_yes).performClick();
        waitFor(() -> code.getDrawable() != expired);
        assertEquals(login.getString(R.string.tip_Text2_default), tip.getText().toString());
    }

    @Test
    public void mainScreenKeepsTheTokenFreshAndSignsInToTheNasWithIt() throws Exception {
        UserInfo user = TestHost.signIn();
        String oldToken = user.getSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the saved session differs from the first one, meaning a refreshed token has
        // been stored.
        waitFor(() -> !UserKeeper.get().getSession().equals(oldToken));
        // the app's own sign-in to the NAS with the new token is answered
        waitFor(() -> OkhttpUtil.getUnsafeOkHttpClient().dispatcher().runningCallsCount() == 0);

        // Listing the root with the refreshed session must succeed, which shows the NAS accepted
        // it.
        assertEquals("onSuccess", call(ListDirAPI.OnListDBListener.class,
                l -> new ListDirAPI(UserKeeper.get()).listener(l).list("/", "name_asc")).get(0));
    }

    @Test
    public void refusedRequestsReachOnFailureWithTheirCodeAndMessage() {
        // An unknown code must reach onFailure with the app's not-found code and message, compared
        // in full.
        assertEquals(Arrays.asList("onFailure", HttpError.ERROR_CODE_NOT_FOUND, app.getString(R.string.http_error_code_not_found)),
                call(GenCodeDetailAPI.OnLoginListener.class, l -> new GenCodeDetailAPI().listener(l).genDetail("no-such-code")));
    }
}
