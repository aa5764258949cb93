package com.alvoza.tv.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.GenCodeDetailAPI;
import com.alvoza.tv.example.api.LoginAPI;
import com.alvoza.tv.example.api.LoginGenCodeAPI;
import com.alvoza.tv.example.http.OkhttpUtil;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import com.karumi.dexter.DexterActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the tests play: the device's main looper running while the stand-in servers (started by
 * stubs/start-servers.sh) answer, the phone app, and the system starting the activities that the
 * app asks for.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper (its clock too) until done, for 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone app: scan, approve or cancel a code at the cloud stand-in. */
    public static JSONObject phone(String action, String code) throws Exception {
        Request request = new Request.Builder().url("https://api.nas-cloud.example/phone/" + action)
                .post(new FormBody.Builder().add("code", code).build()).build();
        try (Response response = OkhttpUtil.getUnsafeOkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Signs in as the QR screen does, through the app's APIs and the phone, and saves the user. */
    public static UserInfo signIn() throws Exception {
        AtomicReference<String> code = new AtomicReference<>();
        new LoginGenCodeAPI().listener(new LoginGenCodeAPI.OnLoginListener() {
            public void onStart(APIInfo info) {
            }

            public void onFailure(APIInfo info, int errorCode, String errorMsg) {
            }

            public void onSuccess(APIInfo info, String c) {
                code.set(c);
            }
        }).genCode();
        waitFor(() -> code.get() != null);
        phone("approve", code.get());
        AtomicReference<JSONObject> detail = new AtomicReference<>();
        new GenCodeDetailAPI().listener(new GenCodeDetailAPI.OnLoginListener() {
            public void onStart(APIInfo info) {
            }

            public void onSuccess(APIInfo info, String response) {
                try {
                    detail.set(new JSONObject(response));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            public void onFailure(APIInfo info, int errorCode, String errorMessage) {
            }
        }).genDetail(code.get());
        waitFor(() -> detail.get() != null);
        JSONObject json = detail.get();
        UserInfo user = new UserInfo(json.getString("auth_uid"), json.getString("sn"), json.getString("lan_ip"),
                json.getString("access_token"), json.getString("refresh_token"), json.getLong("expired_at"));
        SessionManager.getInstance().update(user);
        AtomicReference<Boolean> done = new AtomicReference<>();
        new LoginAPI(user.getAddress()).listener(new LoginAPI.OnLoginListener() {
            public void onStart(APIInfo info) {
            }

            public void onFailure(APIInfo info, int errorCode, String errorMsg) {
                done.set(false);
            }

            public void onSuccess(APIInfo info) {
                done.set(true);
            }
        }).login(user.getSession());
        waitFor(() -> done.get() != null);
        assertEquals(true, done.get());
        return SessionManager.getUserInfo();
    }

    /**
     * Waits for the next activity that the app asks for, as the system would; Dexter's permission
     * activity is run on the way. Returns its intent.
     */
    public static Intent nextStarted() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            waitFor(() -> system.peekNextStartedActivity() != null);
            Intent intent = system.getNextStartedActivity();
            if (!intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                return intent;
            }
            Robolectric.buildActivity(DexterActivity.class, intent).setup();
        }
    }

    /** Starts the next activity that the app asks for; it must be of this type. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
