/*
 * Helpers shared by the app tests. They poll the main looper until background work shows its
 * result, register fresh accounts through the same HTTP calls the app makes, store one as the
 * signed-in user in AppPreference, and cut off the server. Registration needs a code the server
 * issued for the phone, and registerAccount's first call requests it.
 */
package com.britelix.ucam_emove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.britelix.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Waits on the app's background work, and makes accounts on the replacement server. */
public final class TestSupport {

    /**
     * Starts at eight digits. The first incrementAndGet gives 10000001, so newPhone returns
     * "13810000001", which has 11 digits. Being atomic, concurrent callers never get the same
     * number.
     */
    private static final AtomicInteger sPhones = new AtomicInteger(10000000);

    private TestSupport() {
    }

    /** An 11-digit phone number that no account has yet. */
    public static String newPhone() {
        return "138" + sPhones.incrementAndGet();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling each round delivers anything background threads posted to the main thread
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the deadline, so the test fails only if the condition is still
        // false.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Registers an account on the server through its own calls, as the app's register panel does. */
    public static JSONObject registerAccount(ApiServer server, String phone, String password) throws JSONException {
        Map<String, String> fields = new HashMap<>();
        fields.put("phone", phone);
        // The same map is reused: the code request carries only the phone, and the registration
        // adds the password and the code the server recorded for that phone.
        HttpUtils.submitText("http://api.server.example/?s=Ucam.app.get_code", fields);
        fields.put("password", password);
        fields.put("code", server.sentCode(phone));
        JSONObject reply = new JSONObject(HttpUtils.submitText("http://api.server.example/?s=Ucam.user.reg", fields));
        // Uses the reply as the failure message, so a rejected registration shows the server's
        // answer.
        assertEquals(reply.toString(), 1, reply.getInt("code"));
        return reply;
    }

    /** A new account, stored as the signed-in user the way the sign-in screen stores it. */
    public static void signInNewAccount(ApiServer server) throws JSONException {
        JSONObject user = registerAccount(server, newPhone(), "password");
        AppPreference.get().setUserId(user.getString("user_id"));
        AppPreference.get().setUserName(user.getString("user_name"));
        AppPreference.get().setUserToken(user.getString("user_token"));
    }

    /** Points the app's http proxy setting at a port where nothing listens. */
    public static void serverUnreachable() {
        // System properties are process-wide, so this setting holds for every later request in
        // this JVM until it is cleared.
        System.setProperty("http.proxyPort", "1");
    }
}
