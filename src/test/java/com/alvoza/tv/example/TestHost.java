package com.alvoza.tv.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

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

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
        List<Object> code = call(LoginGenCodeAPI.OnLoginListener.class, l -> new LoginGenCodeAPI().listener(l).genCode());
        assertEquals("onSuccess", code.get(0));
        phone("approve", (String) code.get(1));
        List<Object> detail = call(GenCodeDetailAPI.OnLoginListener.class,
                l -> new GenCodeDetailAPI().listener(l).genDetail((String) code.get(1)));
        assertEquals("onSuccess", detail.get(0));
        JSONObject json = new JSONObject((String) detail.get(1));
        UserInfo user = new UserInfo(json.getString("auth_uid"), json.getString("sn"), json.getString("lan_ip"),
                json.getString("access_token"), json.getString("refresh_token"), json.getLong("expired_at"));
        SessionManager.getInstance().update(user);
        assertEquals("onSuccess", call(LoginAPI.OnLoginListener.class,
                l -> new LoginAPI(user.getAddress()).listener(l).login(user.getSession())).get(0));
        return SessionManager.getUserInfo();
    }

    /**
     * Makes a request with a listener that keeps the name and the arguments of its answer (the
     * first argument, APIInfo or url, gives way to the name); onStart is not an answer.
     */
    public static <T> List<Object> call(Class<T> type, Consumer<T> request) {
        AtomicReference<List<Object>> answer = new AtomicReference<>();
        request.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            if (!m.getName().equals("onStart")) {
                Object[] all = args.clone();
                all[0] = m.getName();
                answer.set(Arrays.asList(all));
            }
            return null;
        })));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** A key pressed and let go on the activity, then what it posted runs. */
    public static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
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
            // an intent with no component (such as ACTION_VIEW) goes to another app
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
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
