/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent), which no registry here serves.
 * Only the members LoginActivity calls. The sign-in itself is the QQ app's: login() starts it for
 * a result, and onActivityResultData() turns that result into the listener's calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    /** The request code of the sign-in's activity result. */
    public static final int REQUEST_LOGIN = 11101;

    private final String mAppId;
    private String mAccessToken;
    private long mExpiresAt;
    private String mOpenId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /**
     * The context is ignored and every call makes a new object in this stub, while the SDK's
     * createInstance keeps and uses the context it is given.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the QQ app's sign-in; its answer comes back through onActivityResultData. */
    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Intent intent = new Intent(ACTION_LOGIN)
                .setPackage(QQ_PACKAGE)
                .putExtra("client_id", mAppId)
                .putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    /**
     * Reads the sign-in's result: access_token, expires_in and openid go to onComplete as a
     * JSONObject, a cancelled one to onCancel, one that carries an error to onError.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        if (data.hasExtra("error")) {
            listener.onError(new UiError(data.getIntExtra("error", -1),
                    data.getStringExtra("error_description"), null));
            return true;
        }
        JSONObject response = new JSONObject();
        try {
            for (String key : new String[]{"access_token", "expires_in", "openid"}) {
                if (data.hasExtra(key)) {
                    response.put(key, String.valueOf(data.getExtras().get(key)));
                }
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return true;
        }
        listener.onComplete(response);
        return true;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mOpenId)
                && System.currentTimeMillis() < mExpiresAt;
    }

    /** expiresIn is in seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public void logout(Context context) {
        mAccessToken = null;
        mOpenId = null;
        mExpiresAt = 0;
    }
}
