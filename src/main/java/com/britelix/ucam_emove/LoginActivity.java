/*
 * Runs the account entry screen: it first checks a stored session and skips straight to
 * MainTabActivity when that session is under 30 days old. Otherwise it shows one of three panels
 * (login, registration, password reset), plus guest, WeChat and QQ sign-in. onClick is the single
 * dispatcher: every network call runs on HttpUtils.sThreadPool, and results come back to the UI
 * through mHandler, which also drives the 60-second verification-code countdowns. Successful
 * sign-ins write the user id, name, token, avatar and login time to AppPreference, and the session
 * check in onCreate reads these values on the next start. The agreement flag bAgreeRegedit gates
 * every sign-in path, and a LOGIN_ACTION_FINISH broadcast closes the screen from outside.
 */
package com.britelix.ucam_emove;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every view registered in onCreate is routed into one
 * switch on the view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Broadcast action this screen listens for while it exists; it is registered in onCreate and
     * unregistered in onDestroy, and any sender of it finishes the activity through
     * mFinishReceiver.
     */
    public static final String LOGIN_ACTION_FINISH="com.britelix.carcamera.LOGIN_ACTION_FINISH";

    /**
     * QQ SDK entry, created in onCreate; it holds the access token and open id that loginListener
     * sets, and its session state decides whether a QQ tap logs in or logs out.
     */
    private Tencent mTencent;
    /**
     * WeChat API handle, created in onCreate and used both to hide the WeChat button when the app
     * is missing and to send the authorization request.
     */
    private IWXAPI mWXapi;
    /**
     * Seconds left on the verification-code countdown. One counter is shared by the registration
     * timer (messages 2/3) and the reset timer (messages 4/5); cleanStatus removes both pending
     * timers whenever the panel changes, which keeps two countdowns from ticking it at once.
     */
    private int mVcodeCheckTime=0;
    /**
     * Mirror of the stored user-agreement flag, loaded in onCreate and flipped by either checkbox;
     * guest, password, registration, WeChat and QQ sign-in all stop with a toast while it is
     * false.
     */
    private boolean bAgreeRegedit=false;

    /**
     * Sets up the window, wires every clickable view to onClick, registers the finish receiver and
     * SDK handles, then decides whether a saved session lets the user bypass this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds content, otherwise Android
        // throws, so removing the title bar comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registering with ActivityManager here is paired with finishActivity in onDestroy.
        ActivityManager.get().addActivity(this);
        // The colour is read through getResources(), so it already passes through the font-scale
        // override below.
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        findViewById(R.id.login_sumbit).setOnClickListener(this);
        findViewById(R.id.login_regedit).setOnClickListener(this);
        findViewById(R.id.login_forget).setOnClickListener(this);
        findViewById(R.id.wx_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
        findViewById(R.id.guest_login).setOnClickListener(this);
        findViewById(R.id.login_password_show).setOnClickListener(this);
        // The password starts hidden; login_password_show toggles this flag and the transformation
        // method together.
        bLoginOpenEye=false;

        mLoginUserName = findViewById(R.id.login_username);
        mLoginPassWord = findViewById(R.id.login_password);

        findViewById(R.id.regedit_getyanzhenma).setOnClickListener(this);
        findViewById(R.id.regedit_sumbit).setOnClickListener(this);
        findViewById(R.id.regedit_login).setOnClickListener(this);
        mRegeditUserName = findViewById(R.id.regedit_username);
        mRegeditPassWord=findViewById(R.id.regedit_password);
        mRegeditVCode=findViewById(R.id.regedit_yanzhenma);

        findViewById(R.id.reset_getyanzhenma).setOnClickListener(this);
        findViewById(R.id.reset_sumbit).setOnClickListener(this);
        findViewById(R.id.reset_login).setOnClickListener(this);
        findViewById(R.id.ddcl_xkxy_login).setOnClickListener(this);
        findViewById(R.id.ddcl_xkxy_regedit).setOnClickListener(this);
        findViewById(R.id.ddcl_yszc_login).setOnClickListener(this);
        findViewById(R.id.ddcl_yszc_regedit).setOnClickListener(this);
        findViewById(R.id.ddcl_xkxy_check).setOnClickListener(this);
        findViewById(R.id.ddcl_login_xkxy_check).setOnClickListener(this);

        mResetUserName=findViewById(R.id.reset_username);
        mResetPassWord=findViewById(R.id.reset_password);
        mResetVCode=findViewById(R.id.reset_yanzhenma);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGIN_ACTION_FINISH);
        // Paired with unregisterReceiver in onDestroy; if either side is removed, the receiver
        // outlives the activity or unregistering throws.
        registerReceiver(mFinishReceiver, filter);

        mWXapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        mTencent=Tencent.createInstance("YOUR_QQ_APP_ID",LoginActivity.this);

        // Times are kept in whole seconds, so 2592000 is 30 × 86400. Example: login_time 1,000,000
        // and cur_Time 2,000,000 give a gap of 1,000,000, under the limit, so with a stored token
        // and user id the user goes straight to MainTabActivity. A gap over 2592000 clears id and
        // token but keeps the user name, which is still prefilled below; a gap of exactly 2592000
        // takes neither branch.
        long cur_Time=System.currentTimeMillis()/1000;
        long login_time=AppPreference.get().getLoginTime();
        Log.e("Hz","login time --- "+login_time+" -- "+cur_Time);
        // a stored session stays valid for 30 days
        if (!TextUtils.isEmpty(AppPreference.get().getUserToken())
                && !TextUtils.isEmpty(AppPreference.get().getUserId())
                && (cur_Time-login_time<2592000)) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            // finish() only schedules closing; onCreate keeps running the setup below even on this
            // path.
            finish();
        }else if (cur_Time-login_time>2592000){
            AppPreference.get().setUserId(null);
            AppPreference.get().setUserToken(null);
        }
        // Each third-party button is shown only when its app is installed; the WeChat click
        // handler still rechecks before sending.
        if (!mWXapi.isWXAppInstalled()) {
            findViewById(R.id.wx_login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.wx_login).setVisibility(View.VISIBLE);
        }
        if (!mTencent.isQQInstalled(this)) {
            findViewById(R.id.qq_login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.qq_login).setVisibility(View.VISIBLE);
        }

        // Only the user name survives expiry, so a returning user sees it prefilled and types just
        // the password.
        if(!TextUtils.isEmpty(AppPreference.get().getUserName())){
            mLoginUserName.setText(AppPreference.get().getUserName());
        }
        // The two checkboxes on the login and registration panels show the same stored state, so
        // they are always updated as a pair.
        bAgreeRegedit = AppPreference.get().getUserAgreement();
        if (bAgreeRegedit) {
            ((ImageView) findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
            ((ImageView) findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
        } else {
            ((ImageView) findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_no);
            ((ImageView) findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_no);
        }
    }

    /**
     * On API 25 and below, this keeps text at the default size regardless of the system font
     * setting. A fontScale above 1 is forced back to 1 and pushed into the resources each time
     * they are fetched, while scales below 1 pass unchanged. Example: with a system scale of 1.3,
     * layouts still render at 1.0.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1) {
                config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }
    /**
     * Newer releases get the same effect by wrapping the base context in one whose configuration
     * has fontScale 1, whatever the system value (0.85 and 1.3 both become 1). Older releases keep
     * the base context and rely on getResources above.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(newBase);
        } else {
            Configuration newConfig = newBase.getResources().getConfiguration();
            newConfig.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(newConfig));
        }
    }

    /**
     * Dispatches every click by view id. Buttons that hit the network first disable their panel
     * with updateLogin, updateRegedit or updateReset, then run the request on
     * HttpUtils.sThreadPool. They re-enable the panel by posting back to mHandler, because views
     * may only be touched on the main thread.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The _login and _regedit variants of each link share one case and open
            // AppWebViewActivity with the same viewtype extra (4 here, 5 for the pair below).
            case R.id.ddcl_xkxy_login:
            case R.id.ddcl_xkxy_regedit: {
                Intent intent = new Intent();
                intent.setClass(this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("viewtype", 4);
                startActivity(intent);
            }
            break;
            case R.id.ddcl_yszc_login:
            case R.id.ddcl_yszc_regedit: {
                Intent intent = new Intent();
                intent.setClass(this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.putExtra("viewtype", 5);
                startActivity(intent);
            }
            break;
            // Either checkbox flips the flag and persists it at once, so the choice also holds the
            // next time the screen opens.
            case R.id.ddcl_xkxy_check:
            case R.id.ddcl_login_xkxy_check: {
                bAgreeRegedit = !bAgreeRegedit;
                if (bAgreeRegedit) {
                    ((ImageView) findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
                    ((ImageView) findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_yes);
                    AppPreference.get().setUserAgreement(true);
                } else {
                    ((ImageView) findViewById(R.id.ddcl_xkxy_check)).setImageResource(R.drawable.ic_check_no);
                    ((ImageView) findViewById(R.id.ddcl_login_xkxy_check)).setImageResource(R.drawable.ic_check_no);
                    AppPreference.get().setUserAgreement(false);
                }
            }
            break;
            // HideReturnsTransformationMethod shows the text plainly and
            // PasswordTransformationMethod masks it; the eye icon's selected state follows
            // bLoginOpenEye so its drawable can reflect the mode.
            case R.id.login_password_show: {
                if (!bLoginOpenEye) {
                    findViewById(R.id.login_password_show).setSelected(true);
                    bLoginOpenEye = true;
                    mLoginPassWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    findViewById(R.id.login_password_show).setSelected(false);
                    bLoginOpenEye = false;
                    mLoginPassWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            break;
            // Guest entry writes nothing to AppPreference: MainTabActivity only receives the
            // guestuser extra, and this screen is not finished here.
            case R.id.guest_login: {
                if (!bAgreeRegedit) {
                    Toast.makeText(this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                } else {
                    // The press animation is posted rather than started inline, so it begins after
                    // the current click handling returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.guest_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                        }
                    });

                    Intent intent=new Intent();
                    intent.setClass(this,MainTabActivity.class);
                    intent.putExtra("guestuser",true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);

                }
            }
            break;
            // Password login validates both fields and locks the login panel. It then posts the
            // user name, password, product_id and app language to the login endpoint.
            case R.id.login_sumbit:
                if (!bAgreeRegedit) {
                    Toast.makeText(this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                } else {
                    // A break inside these checks leaves the switch, so an empty field aborts
                    // before any network work starts.
                    final String puser = mLoginUserName.getEditableText().toString();
                    if (TextUtils.isEmpty(puser)) {
                        Toast.makeText(this, R.string.forum_login_user_noempty, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    final String ppass = mLoginPassWord.getEditableText().toString();
                    if (TextUtils.isEmpty(ppass)) {
                        Toast.makeText(this, R.string.forum_login_pass_noempty, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Disabling first stops a second tap from launching a parallel request; the
                    // runnable posted after the reply always re-enables the panel, whatever the
                    // outcome.
                    updateLogin(false);
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            params.put("username", puser);
                            params.put("password", ppass);
                            params.put("product_id", "100002");
                            params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                            String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.login.login", params);

                            // Fallback text: if the reply is empty, four characters or shorter, or
                            // not JSON, this message is shown and code_id stays 0, which counts as
                            // failure.
                            String msg = getResources().getString(R.string.forum_opt_failed);
                            int code_id = 0;
                            if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                                try {
                                    final JSONObject json_obj = new JSONObject(jsonstr);
                                    // optInt and optString return 0 and an empty string for
                                    // missing keys instead of throwing, so a JSON reply without
                                    // code is also treated as a failure.
                                    code_id = json_obj.optInt("code");
                                    msg = json_obj.optString("msg");
                                    // Only code 1 counts as success. clean() runs only when a
                                    // stored user name exists and differs from the returned one,
                                    // and the new id, name, token and avatar are written after
                                    // that.
                                    if (code_id == 1) {
                                        String currentuser = AppPreference.get().getUserName();
                                        if (!TextUtils.isEmpty(currentuser) && !currentuser.equals(json_obj.optString("user_name"))) {
                                            AppPreference.get().clean();
                                        }

                                        AppPreference.get().setUserId(json_obj.optString("user_id"));
                                        AppPreference.get().setUserName(json_obj.optString("user_name"));
                                        AppPreference.get().setUserToken(json_obj.optString("user_token"));
                                        AppPreference.get().setUserImg(json_obj.optString("user_avatar"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String str_msg = msg;
                            // The toast always appears, carrying the server's msg when the reply
                            // parsed; re-enabling happens inside this posted runnable so it runs
                            // on the main thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();
                                    updateLogin(true);
                                }
                            });

                            // The login time is stamped only on success; onCreate compares this
                            // value against the 30-day limit on the next start.
                            if (code_id == 1) {
                                AppPreference.get().setLoginTime(System.currentTimeMillis() / 1000);
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                startActivity(intent);
                            }
                        }
                    });
                }
                break;
            // Panel switch: the login panel fades out over 500 ms, and every field and timer is
            // cleared as the fade starts. Visibility is then swapped and the registration panel
            // fades in over another 500 ms. The swap waits for onAnimationEnd so the outgoing
            // panel stays visible while it fades.
            case R.id.login_regedit: {
                AlphaAnimation animaAlpha = new AlphaAnimation(1, 0);
                animaAlpha.setDuration(500);
                animaAlpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                        findViewById(R.id.community_user_login).setVisibility(View.GONE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.VISIBLE);
                        AlphaAnimation animaAlpha = new AlphaAnimation(0, 1);
                        animaAlpha.setDuration(500);
                        findViewById(R.id.community_user_regedit).startAnimation(animaAlpha);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                findViewById(R.id.community_user_login).startAnimation(animaAlpha);
            }
            break;
            // Same two-step fade as above, ending on the password-reset panel.
            case R.id.login_forget: {
                AlphaAnimation animaAlpha = new AlphaAnimation(1, 0);
                animaAlpha.setDuration(500);
                animaAlpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_login).setVisibility(View.GONE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                        findViewById(R.id.community_user_reset).setVisibility(View.VISIBLE);
                        AlphaAnimation animaAlpha = new AlphaAnimation(0, 1);
                        animaAlpha.setDuration(500);
                        findViewById(R.id.community_user_reset).startAnimation(animaAlpha);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                findViewById(R.id.community_user_login).startAnimation(animaAlpha);
            }
            break;
            // Requesting a registration code needs an email or an 11-digit number. The button is
            // disabled and the countdown started before the request, so the user cannot ask again
            // for 60 seconds even while the request is pending.
            case R.id.regedit_getyanzhenma:
                {
                    final String pphone = mRegeditUserName.getEditableText().toString();
                    if (isEmail(pphone) || (isNumber(pphone))) {
                        findViewById(R.id.regedit_getyanzhenma).setEnabled(false);
                        // Setting mVcodeCheckTime after queuing message 2 still works: the message
                        // is handled on this same main thread only after onClick returns, and by
                        // then the counter is 60.
                        mHandler.sendEmptyMessage(2);
                        mVcodeCheckTime = 60;
                        //request VCode
                        HttpUtils.sThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<>();
                                // The input passed one of the checks above and cannot pass both,
                                // because an 11-digit number has no @. Exactly one of email or
                                // phone is therefore sent.
                                if(isEmail(pphone)){
                                    params.put("email", pphone);
                                }else if(isNumber(pphone)){
                                    params.put("phone", pphone);
                                }
                                params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                                String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.app.get_code", params);

                                String msg = getResources().getString(R.string.forum_opt_failed);
                                int code_id = 0;
                                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                                    try {
                                        final JSONObject json_obj = new JSONObject(jsonstr);
                                        code_id = json_obj.optInt("code");
                                        msg = json_obj.optString("msg");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                final String str_msg=msg;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // On failure the pending tick is removed and message 3 restores
                                // the button at once, so the user can retry without waiting out
                                // the countdown; on success the countdown keeps running.
                                if(code_id!=1){
                                    mHandler.removeMessages(2);
                                    mHandler.sendEmptyMessage(3);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(this, R.string.forum_login_phone_noempty, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Registration submit requires the agreement, a valid email or number, a password and
            // the code before the request is sent.
            case R.id.regedit_sumbit:
                if (!bAgreeRegedit) {
                    Toast.makeText(this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                } else {
                    final String pphone = mRegeditUserName.getEditableText().toString();
                    if (!isEmail(pphone) && !isNumber(pphone)) {
                        Toast.makeText(this, R.string.forum_login_phone_noempty, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    final String ppass = mRegeditPassWord.getEditableText().toString();
                    if (TextUtils.isEmpty(ppass)) {
                        Toast.makeText(this, R.string.forum_login_pass_noempty, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    final String pcode = mRegeditVCode.getEditableText().toString();
                    if (TextUtils.isEmpty(pcode)) {
                        Toast.makeText(this, R.string.forum_login_yzm_noempty, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    updateRegedit(false);
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            if(isEmail(pphone)){
                                params.put("email", pphone);
                            }else if(isNumber(pphone)){
                                params.put("phone", pphone);
                            }
                            params.put("password", ppass);
                            params.put("code", pcode);
                            params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                            String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.user.reg", params);

                            String msg = getResources().getString(R.string.forum_opt_failed);
                            int code_id = 0;
                            if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                                try {
                                    final JSONObject json_obj = new JSONObject(jsonstr);
                                    code_id = json_obj.optInt("code");
                                    msg = json_obj.optString("msg");
                                    if (code_id == 1) {
                                        String currentuser = AppPreference.get().getUserName();
                                        if (!TextUtils.isEmpty(currentuser) && !currentuser.equals(json_obj.optString("user_name"))) {
                                            AppPreference.get().clean();
                                        }

                                        AppPreference.get().setUserId(json_obj.optString("user_id"));
                                        AppPreference.get().setUserName(json_obj.optString("user_name"));
                                        AppPreference.get().setUserToken(json_obj.optString("user_token"));
                                        AppPreference.get().setUserImg(json_obj.optString("user_avatar"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String str_msg = msg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();
                                    updateRegedit(true);
                                }
                            });
                            // Registration success stamps the login time, opens MainTabActivity
                            // and finishes this screen.
                            if (code_id == 1) {
                                AppPreference.get().setLoginTime(System.currentTimeMillis()/1000);
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
                break;
            // Back to login from the reset panel, using the same fade-out, cleanStatus, fade-in
            // sequence.
            case R.id.reset_login: {
                AlphaAnimation animaAlpha = new AlphaAnimation(1, 0);
                animaAlpha.setDuration(500);
                animaAlpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanStatus();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                        findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                        findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                        AlphaAnimation animaAlpha = new AlphaAnimation(0, 1);
                        animaAlpha.setDuration(500);
                        findViewById(R.id.community_user_login).startAnimation(animaAlpha);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                findViewById(R.id.community_user_reset).startAnimation(animaAlpha);
            }
            break;
            // The reset-code request mirrors the registration-code flow but uses messages 4 and 5
            // for its countdown and sends type 1 to the password endpoint. Submitting the new
            // password sends type 2 to the same endpoint.
            case R.id.reset_getyanzhenma:
                final String pphone = mResetUserName.getEditableText().toString();
                if (isEmail(pphone) || isNumber(pphone)) {
                    findViewById(R.id.reset_getyanzhenma).setEnabled(false);
                    mHandler.sendEmptyMessage(4);
                    mVcodeCheckTime = 60;
                    //request VCode
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            if(isEmail(pphone)){
                                params.put("email", pphone);
                            }else if(isNumber(pphone)){
                                params.put("phone", pphone);
                            }
                            params.put("type", "1");
                            params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                            String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.user.password", params);

                            String msg = getResources().getString(R.string.forum_opt_failed);
                            int code_id = 0;
                            if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                                try {
                                    final JSONObject json_obj = new JSONObject(jsonstr);
                                    code_id = json_obj.optInt("code");
                                    msg = json_obj.optString("msg");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final String str_msg=msg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Failure removes the pending tick and restores the button through
                            // message 5.
                            if(code_id!=1){
                                mHandler.removeMessages(4);
                                mHandler.sendEmptyMessage(5);
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, R.string.forum_login_phone_noempty, Toast.LENGTH_SHORT).show();
                }
                break;
            // Password reset needs a valid address, a new password and the code; no agreement
            // check is made on this path.
            case R.id.reset_sumbit: {
                final String resetPhone = mResetUserName.getEditableText().toString();
                if (!isEmail(resetPhone) && !isNumber(resetPhone)) {
                    Toast.makeText(this, R.string.forum_login_phone_noempty, Toast.LENGTH_SHORT).show();
                    break;
                }

                final String resetPass = mResetPassWord.getEditableText().toString();
                if (TextUtils.isEmpty(resetPass)) {
                    Toast.makeText(this, R.string.forum_login_pass_noempty, Toast.LENGTH_SHORT).show();
                    break;
                }

                final String resetCode = mResetVCode.getEditableText().toString();
                if (TextUtils.isEmpty(resetCode)) {
                    Toast.makeText(this, R.string.forum_login_yzm_noempty, Toast.LENGTH_SHORT).show();
                    break;
                }
                updateReset(false);
                HttpUtils.sThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<>();
                        if(isEmail(resetPhone)){
                            params.put("email", resetPhone);
                        }else if(isNumber(resetPhone)){
                            params.put("phone", resetPhone);
                        }
                        params.put("password", resetPass);
                        params.put("code", resetCode);
                        params.put("type", "2");
                        params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                        String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.user.password", params);

                        String msg = getResources().getString(R.string.forum_opt_failed);
                        int code_id = 0;
                        if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                            try {
                                final JSONObject json_obj = new JSONObject(jsonstr);
                                code_id = json_obj.optInt("code");
                                msg = json_obj.optString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        final String str_msg = msg;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();
                                updateReset(true);
                            }
                        });
                        // On success the login panel is shown directly, without the fade used by
                        // the other panel switches.
                        if (code_id == 1) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                                    findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                                    findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
            break;
            // WeChat sign-in only sends the authorization request; no reply is handled in this
            // class, and the screen can later be closed by a LOGIN_ACTION_FINISH broadcast.
            case R.id.wx_login:
                if (!bAgreeRegedit) {
                    Toast.makeText(this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.wx_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                        }
                    });

                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_ucamlogin";
                            // Installation is checked again because the state may have changed
                            // since onCreate; a false return from sendReq gets the same toast.
                            if (!mWXapi.isWXAppInstalled() || !mWXapi.sendReq(req)) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, R.string.forum_login_wechat_noempty, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
                break;
            // QQ sign-in locks the login panel and hands off to the Tencent SDK. loginListener,
            // fed by onActivityResult, finishes the flow and re-enables the panel on error, cancel
            // or server failure.
            case R.id.qq_login:
                if (!bAgreeRegedit) {
                    Toast.makeText(this, R.string.prompt_noaccept_yhxyyszc, Toast.LENGTH_SHORT).show();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.qq_login_img).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.anim_small));
                        }
                    });
                    updateLogin(false);
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // With a session that is still valid, a tap logs out instead of
                            // logging in.
                            if (!mTencent.isSessionValid())
                                mTencent.login(LoginActivity.this, "all", loginListener,true);
                            else
                                mTencent.logout(LoginActivity.this);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Called at the start of every panel fade. It cancels both pending countdown ticks and empties
     * all eight input fields, including the prefilled login name. It also re-enables every submit
     * and code button so the next panel starts fresh.
     */
    public void cleanStatus() {
        mHandler.removeMessages(2);
        mHandler.removeMessages(4);
        mLoginUserName.getEditableText().clear();
        mLoginPassWord.getEditableText().clear();
        mRegeditUserName.getEditableText().clear();
        mRegeditPassWord.getEditableText().clear();
        mRegeditVCode.getEditableText().clear();
        mResetUserName.getEditableText().clear();
        mResetPassWord.getEditableText().clear();
        mResetVCode.getEditableText().clear();
        findViewById(R.id.login_sumbit).setEnabled(true);
        findViewById(R.id.regedit_getyanzhenma).setEnabled(true);
        findViewById(R.id.regedit_sumbit).setEnabled(true);
        findViewById(R.id.reset_getyanzhenma).setEnabled(true);
        findViewById(R.id.reset_sumbit).setEnabled(true);
    }

    /**
     * Enables or disables the whole login panel plus the WeChat and QQ buttons; it is called with
     * false before a request and with true from the main thread once the request ends.
     */
    public void updateLogin(boolean enabled) {
        findViewById(R.id.login_username).setEnabled(enabled);
        findViewById(R.id.login_password).setEnabled(enabled);
        findViewById(R.id.login_sumbit).setEnabled(enabled);
        findViewById(R.id.login_forget).setEnabled(enabled);
        findViewById(R.id.login_regedit).setEnabled(enabled);
        findViewById(R.id.wx_login).setEnabled(enabled);
        findViewById(R.id.qq_login).setEnabled(enabled);
    }

    /**
     * Registration-panel counterpart of updateLogin, covering the code button and the link back to
     * login as well.
     */
    public void updateRegedit(boolean enabled) {
        findViewById(R.id.regedit_username).setEnabled(enabled);
        findViewById(R.id.regedit_password).setEnabled(enabled);
        findViewById(R.id.regedit_sumbit).setEnabled(enabled);
        findViewById(R.id.regedit_yanzhenma).setEnabled(enabled);
        findViewById(R.id.regedit_getyanzhenma).setEnabled(enabled);
        findViewById(R.id.regedit_login).setEnabled(enabled);
    }

    /**
     * Reset-panel counterpart of updateLogin, covering the code button and the link back to login.
     */
    public void updateReset(boolean enabled) {
        findViewById(R.id.reset_username).setEnabled(enabled);
        findViewById(R.id.reset_password).setEnabled(enabled);
        findViewById(R.id.reset_sumbit).setEnabled(enabled);
        findViewById(R.id.reset_yanzhenma).setEnabled(enabled);
        findViewById(R.id.reset_getyanzhenma).setEnabled(enabled);
        findViewById(R.id.reset_login).setEnabled(enabled);
    }

    /**
     * Undoes both registrations made in onCreate: the finish receiver and the ActivityManager
     * entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mFinishReceiver);
        ActivityManager.get().finishActivity(this);
    }

    /**
     * Receives the QQ SDK's result, delivered through Tencent.onActivityResultData in
     * onActivityResult.
     */
    private IUiListener loginListener= new IUiListener() {
        // A null or empty response counts as failure. Otherwise access_token, expires_in and
        // openid are read with getString, which throws JSONException when a key is missing; the
        // catch below only prints the trace. With all three non-empty, the SDK gets the token and
        // open id, and both are posted with product_id and language to the QQ login endpoint on
        // the thread pool.
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                Toast.makeText(LoginActivity.this, R.string.forum_login_fail, Toast.LENGTH_LONG).show();
                updateLogin(true);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Toast.makeText(LoginActivity.this, R.string.forum_login_fail, Toast.LENGTH_LONG).show();
                updateLogin(true);
                return;
            }
            try {
                final String token=jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                final String openId = jsonResponse.getString("openid");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                    mTencent.setAccessToken(token, expires);
                    mTencent.setOpenId(openId);
                    Toast.makeText(LoginActivity.this, R.string.forum_login_isrunning, Toast.LENGTH_LONG).show();

                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            params.put("openid", openId);
                            params.put("access_token", token);
                            params.put("product_id", "100002");
                            params.put("language", "" + MainUtils.getLanguage(LoginActivity.this));
                            String jsonstr = HttpUtils.submitText("http://api.server.example/?s=Ucam.login.qq", params);

                            String msg = getResources().getString(R.string.forum_opt_failed);
                            int code_id = 0;
                            if (!TextUtils.isEmpty(jsonstr) && jsonstr.length() > 4) {
                                try {
                                    JSONObject json_obj = new JSONObject(jsonstr);
                                    code_id = json_obj.optInt("code");
                                    msg = json_obj.optString("msg");
                                    // This endpoint accepts code 1 or 2 as success, unlike the
                                    // password login, which accepts only 1; both store the account
                                    // the same way.
                                    if (code_id == 1 || code_id == 2) {
                                        String currentuser = AppPreference.get().getUserName();
                                        if (!TextUtils.isEmpty(currentuser) && !currentuser.equals(json_obj.optString("user_name"))) {
                                            AppPreference.get().clean();
                                        }

                                        AppPreference.get().setUserId(json_obj.optString("user_id"));
                                        AppPreference.get().setUserName(json_obj.optString("user_name"));
                                        AppPreference.get().setUserToken(json_obj.optString("user_token"));
                                        AppPreference.get().setUserImg(json_obj.optString("user_avatar"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String str_msg = msg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, str_msg, Toast.LENGTH_SHORT).show();

                                }
                            });
                            // Failure re-enables the login panel that the QQ click disabled;
                            // success leaves it disabled while MainTabActivity opens.
                            if (code_id == 1 || code_id == 2) {
                                AppPreference.get().setLoginTime(System.currentTimeMillis()/1000);
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                startActivity(intent);
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLogin(true);
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Errors and cancellations both post back to the main thread, show a toast and unlock the
        // login panel.
        @Override
        public void onError(UiError e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.forum_login_fail, Toast.LENGTH_LONG).show();
                    updateLogin(true);
                }
            });
        }

        @Override
        public void onCancel() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.forum_login_cancle, Toast.LENGTH_LONG).show();
                    updateLogin(true);
                }
            });
        }

        @Override
        public void onWarning(int i) {

        }
    };

    // 2/3: register code countdown and reset, 4/5: password reset code countdown and reset
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each countdown tick shows the remaining seconds, decrements the counter and re-posts
            // itself one second later. Starting from 60, the button reads 60s, 59s … 1s. The tick
            // that shows 1s drops the counter to 0 and sends the restore message (3 or 5), which
            // re-enables the button and puts back its label. The Handler is created on the main
            // thread, so messages sent from worker threads are handled there.
            switch (msg.what) {
                case 2: {
                    ((TextView)findViewById(R.id.regedit_getyanzhenma)).setText(mVcodeCheckTime+"s");
                    mVcodeCheckTime--;
                    if (mVcodeCheckTime > 0) {
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }
                    break;
                }
                case 3:
                    findViewById(R.id.regedit_getyanzhenma).setEnabled(true);
                    ((TextView)findViewById(R.id.regedit_getyanzhenma)).setText(R.string.user_getyanzhengma);
                    break;
                case 4: {
                    ((TextView)findViewById(R.id.reset_getyanzhenma)).setText(mVcodeCheckTime+"s");
                    mVcodeCheckTime--;
                    if (mVcodeCheckTime > 0) {
                        mHandler.sendEmptyMessageDelayed(4, 1000);
                    } else {
                        mHandler.sendEmptyMessage(5);
                    }
                    break;
                }
                case 5:
                    findViewById(R.id.reset_getyanzhenma).setEnabled(true);
                    ((TextView)findViewById(R.id.reset_getyanzhenma)).setText(R.string.user_getyanzhengma);
                    break;
            }
        }
    };

    /**
     * Only results with these two request codes are forwarded to the Tencent SDK, which then calls
     * loginListener; every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Hz","-->onActivityResult " + requestCode  + " resultCode=" + resultCode);
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On the registration or reset panel, back returns to login with the usual fade; only on the
     * login panel does back leave the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(findViewById(R.id.community_user_login).getVisibility()!=View.VISIBLE){
            AlphaAnimation animaAlpha=new AlphaAnimation(1,0);
            animaAlpha.setDuration(500);
            animaAlpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cleanStatus();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.community_user_login).setVisibility(View.VISIBLE);
                    findViewById(R.id.community_user_regedit).setVisibility(View.GONE);
                    findViewById(R.id.community_user_reset).setVisibility(View.GONE);
                    AlphaAnimation animaAlpha=new AlphaAnimation(0,1);
                    animaAlpha.setDuration(500);
                    findViewById(R.id.community_user_login).startAnimation(animaAlpha);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The fade runs on whichever secondary panel is showing: if it is not registration, it
            // must be reset.
            if(findViewById(R.id.community_user_regedit).getVisibility()==View.VISIBLE) {
                findViewById(R.id.community_user_regedit).startAnimation(animaAlpha);
            }else{
                findViewById(R.id.community_user_reset).startAnimation(animaAlpha);
            }
        }else{
            super.onBackPressed();
        }
    }

    public static boolean isEmail(String strEmail) {
        if (TextUtils.isEmpty(strEmail)) return false;
        String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        if (strEmail.matches(strPattern)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly 11 characters, all digits. Example: 12345678901 passes, 1234567890 fails on
     * length and 1234567890a fails the digit check. Null or empty input returns false before the
     * length check.
     */
    public static boolean isNumber(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        if (str.length() != 11) {
            return false;
        }
        return str.matches("[0-9]*");
    }

    /**
     * Looked up once in onCreate; all of them must exist in activity_login, because cleanStatus
     * dereferences every one.
     */
    private EditText mLoginUserName;
    private EditText mLoginPassWord;
    /**
     * True while the login password is shown in plain text.
     */
    private boolean bLoginOpenEye;
    private EditText mRegeditUserName;
    private EditText mRegeditPassWord;
    private EditText mRegeditVCode;
    private EditText mResetUserName;
    private EditText mResetPassWord;
    private EditText mResetVCode;

    /**
     * Closes this screen when LOGIN_ACTION_FINISH is broadcast; the action is compared again
     * inside onReceive before finishing.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOGIN_ACTION_FINISH.equals(intent.getAction())) {
                LoginActivity.this.finish();
            }
        }
    };
}
