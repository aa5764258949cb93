package com.alvoza.tv.example;

import static com.alvoza.tv.example.TestHost.phone;
import static com.alvoza.tv.example.TestHost.startNext;
import static com.alvoza.tv.example.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.alvoza.tv.example.db.UserKeeper;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.LauncherActivity;
import com.alvoza.tv.example.ui.LoginActivity;
import com.alvoza.tv.example.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {

    private static String nextStarted() {
        return TestHost.nextStarted().getComponent().getClassName();
    }

    @Test
    public void savedUserIsSignedInAgainAtStart() throws Exception {
        TestHost.signIn();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void noUserOrRefusedTokenGoesToLogin() throws Exception {
        SessionManager.getInstance().update(null);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted());

        UserInfo user = TestHost.signIn();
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
        waitFor(() -> code.getDrawable() != null);

        phone("scan", "");
        TextView tip = login.findViewById(R.id.login_tip1);
        waitFor(() -> tip.getText().toString().equals(login.getString(R.string.scan_success)));

        phone("approve", "");
        assertEquals(MainActivity.class.getName(), nextStarted());
        UserInfo saved = UserKeeper.get();
        assertTrue(saved.getSession().length() > 0);
        assertEquals("nas.home.example:8080", saved.getAddress());
    }
}
