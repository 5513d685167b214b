package com.britelix.ucam_emove;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.britelix.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Waits on the app's background work, and makes accounts on the replacement server. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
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
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Registers an account on the server through its own calls, as the app's register panel does. */
    public static void registerAccount(ApiServer server, String phone, String password) {
        Map<String, String> fields = new HashMap<>();
        fields.put("phone", phone);
        HttpUtils.submitText("http://api.server.example/?s=Ucam.app.get_code", fields);
        fields.put("password", password);
        fields.put("code", server.sentCode(phone));
        String reply = HttpUtils.submitText("http://api.server.example/?s=Ucam.user.reg", fields);
        assertTrue(reply, reply.contains("\"code\":1"));
    }

    /** Points the app's http proxy setting at a port where nothing listens. */
    public static void serverUnreachable() {
        System.setProperty("http.proxyPort", "1");
    }
}
