/*
 * Wraps one private SharedPreferences file that holds the signed-in user's id, name, token, avatar
 * and sign-in time, the agreement choice and a per-installation id. The instance is made by
 * initUCamPreference, normally at start-up, and get() falls back to building it from the
 * application when nothing has yet. Every setter writes with commit(), so a read right after a set
 * already sees the value. clean() drops only the user fields, so the agreement choice and the
 * device id survive a sign-out.
 */
package com.britelix.ucam_emove;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The app's stored settings: the signed-in user, the agreement tick and the device id.
 */
public class AppPreference {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_IMG = "user_img";
    private static final String KEY_LOGIN_TIME = "login_time";
    private static final String KEY_USER_AGREEMENT = "user_agreement";
    private static final String KEY_DEVICE_ID = "device_id";

    private static AppPreference sInstance;

    private final SharedPreferences mPreferences;

    private AppPreference(Context context) {
        mPreferences = context.getSharedPreferences("ucam_preference", Context.MODE_PRIVATE);
    }

    /**
     * Replaces any existing instance, which is why tests call it in setUp to bind the singleton to
     * their own application; the application context keeps the preferences from holding on to an
     * activity.
     */
    public static synchronized void initUCamPreference(Context context) {
        sInstance = new AppPreference(context.getApplicationContext());
    }

    /** Opens the preferences through the application when the start-up thread has not yet. */
    public static synchronized AppPreference get() {
        if (sInstance == null) {
            initUCamPreference(MainApplication.getInstance());
        }
        return sInstance;
    }

    public String getUserId() {
        // The string getters answer the empty string, never null, for a missing key, so callers
        // test with isEmpty.
        return mPreferences.getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        // commit() writes to disk before it returns, so each setter briefly blocks the calling
        // thread.
        mPreferences.edit().putString(KEY_USER_ID, userId).commit();
    }

    public String getUserName() {
        return mPreferences.getString(KEY_USER_NAME, "");
    }

    public void setUserName(String userName) {
        mPreferences.edit().putString(KEY_USER_NAME, userName).commit();
    }

    public String getUserToken() {
        return mPreferences.getString(KEY_USER_TOKEN, "");
    }

    public void setUserToken(String userToken) {
        mPreferences.edit().putString(KEY_USER_TOKEN, userToken).commit();
    }

    public void setUserImg(String userImg) {
        mPreferences.edit().putString(KEY_USER_IMG, userImg).commit();
    }

    /** Seconds since the epoch of the last sign-in. */
    public long getLoginTime() {
        // 0 when no sign-in time has been stored.
        return mPreferences.getLong(KEY_LOGIN_TIME, 0);
    }

    public void setLoginTime(long seconds) {
        mPreferences.edit().putLong(KEY_LOGIN_TIME, seconds).commit();
    }

    public boolean getUserAgreement() {
        return mPreferences.getBoolean(KEY_USER_AGREEMENT, false);
    }

    public void setUserAgreement(boolean agreed) {
        mPreferences.edit().putBoolean(KEY_USER_AGREEMENT, agreed).commit();
    }

    /** This installation's id, made and stored the first time it is asked for. */
    public synchronized String getDeviceId() {
        // The method is synchronized so two first callers can't each make and store a different
        // id.
        String id = mPreferences.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            // A random UUID's 36-character text with its four hyphens removed leaves 32 hex
            // characters.
            id = UUID.randomUUID().toString().replace("-", "");
            mPreferences.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /** Forgets the stored user. */
    public void clean() {
        mPreferences.edit().remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_USER_TOKEN)
                .remove(KEY_USER_IMG).remove(KEY_LOGIN_TIME).commit();
    }
}
