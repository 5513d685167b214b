/*
 * Exercises LoginActivity end to end under Robolectric against the stub server: password sign-in,
 * registration with a server-made code, password reset, QQ sign-in through an activity result,
 * reuse or expiry of a stored session, the validation toasts and the switching of panels. Network
 * calls run in the background, so the tests poll with waitFor for the next started activity, a
 * code on the server or a button enabled again, and advance the main looper with idleFor where
 * panel switches and the code countdown are timed. Each test takes a fresh AppPreference and a new
 * phone number so accounts don't clash.
 */
package com.britelix.ucam_emove;

import static com.britelix.ucam_emove.TestSupport.newPhone;
import static com.britelix.ucam_emove.TestSupport.registerAccount;
import static com.britelix.ucam_emove.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The running stub server, used to create accounts and to read the verification codes it hands
     * out per phone.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Waits for any started activity, then takes it off the queue and insists it is the main
     * screen, so a wrong screen fails here instead of timing out.
     */
    private static Intent waitForMainScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The agreement box must already be ticked, or submit only shows a toast.
     */
    private static void signIn(LoginActivity login, String name, String password) {
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, password);
        click(login, R.id.login_sumbit);
    }

    @Test
    public void passwordSignInStoresTheUserAndTheMainScreenClosesSignIn() throws Exception {
        String phone = newPhone();
        registerAccount(mServer, phone, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without this tick the submit below would only toast, as eachCheckShowsItsToast shows.
        click(login, R.id.ddcl_login_xkxy_check);
        signIn(login, phone, "secret1");

        Intent next = waitForMainScreen(login);
        assertEquals(phone, AppPreference.get().getUserName());
        assertFalse(AppPreference.get().getUserToken().isEmpty());
        // Sign-in stays open after starting the main screen; it closes only once MainTabActivity
        // is created from the started intent and sends its finish broadcast.
        assertFalse(login.isFinishing());
        Robolectric.buildActivity(MainTabActivity.class, next).setup();
        waitFor(login::isFinishing);
    }

    @Test
    public void registerWithTheCodeTheServerMade() {
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.ddcl_login_xkxy_check);
        click(login, R.id.login_regedit);
        // Two seconds of main-looper time let the timed panel switch finish before the register
        // panel's views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Drawable registerBox = ((ImageView) login.findViewById(R.id.ddcl_xkxy_check)).getDrawable();
        // The tick given on the sign-in panel carries over to the register panel's own box.
        assertEquals("the register panel's box shows the choice", R.drawable.ic_check_yes,
                shadowOf(registerBox).getCreatedFromResId());
        type(login, R.id.regedit_username, phone);
        click(login, R.id.regedit_getyanzhenma);
        // The code is requested in the background; the server keeps it per phone, which is how the
        // test learns it.
        waitFor(() -> mServer.sentCode(phone) != null);
        TextView getCode = login.findViewById(R.id.regedit_getyanzhenma);
        assertFalse(getCode.isEnabled());
        // Once the code is sent the button is disabled and counts down from 60 seconds, shown as
        // 60s; after 61 seconds of looper time it is enabled again with its original label.
        assertEquals("60s", getCode.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("the countdown ends", getCode.isEnabled());
        assertEquals(string(R.string.user_getyanzhengma), getCode.getText().toString());

        type(login, R.id.regedit_password, "pass-1");
        type(login, R.id.regedit_yanzhenma, mServer.sentCode(phone));
        click(login, R.id.regedit_sumbit);
        waitForMainScreen(login);
        assertEquals(phone, AppPreference.get().getUserName());
        // Unlike password sign-in, a successful registration finishes the sign-in screen itself,
        // since the main screen is never built here.
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetThenSignInWithTheNewPassword() throws Exception {
        String phone = newPhone();
        registerAccount(mServer, phone, "old-pass");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The reset fields are filled without showing the reset panel, and no agreement tick is
        // needed for a reset.
        type(login, R.id.reset_username, phone);
        click(login, R.id.reset_getyanzhenma);
        waitFor(() -> mServer.sentCode(phone) != null);
        type(login, R.id.reset_password, "new-pass");
        type(login, R.id.reset_yanzhenma, mServer.sentCode(phone));
        click(login, R.id.reset_sumbit);
        // The reset is done once the server no longer holds the code and the submit button is
        // enabled again after the request.
        waitFor(() -> mServer.sentCode(phone) == null && login.findViewById(R.id.reset_sumbit).isEnabled());

        click(login, R.id.ddcl_login_xkxy_check);
        signIn(login, phone, "old-pass");
        // The old password is refused: the button comes back without any screen being started.
        waitFor(() -> login.findViewById(R.id.login_sumbit).isEnabled());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        signIn(login, phone, "new-pass");
        waitForMainScreen(login);
    }

    @Test
    public void qqSignInThroughTheQqAppsResult() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing a package with the QQ app's name is what makes the QQ button visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.qq_login).getVisibility());
        click(login, R.id.ddcl_login_xkxy_check);
        click(login, R.id.qq_login);

        ShadowActivity shadow = shadowOf(login);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The request goes to that package for a result with code 11101; it also shows in the
        // plain started-activity queue, hence the equality check that follows.
        assertEquals(11101, request.requestCode);
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        assertEquals(request.intent, shadow.getNextStartedActivity());
        String openId = "OPEN" + newPhone();
        // Feeding back RESULT_OK with a token, an expiry and an openid completes sign-in, storing
        // qq_ followed by the openid as the user name.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "token").putExtra("expires_in", "7776000").putExtra("openid", openId));
        waitForMainScreen(login);
        assertEquals("qq_" + openId, AppPreference.get().getUserName());
    }

    @Test
    public void storedSessionOpensTheMainScreenAndAnExpiredOneIsForgotten() {
        long now = System.currentTimeMillis() / 1000;
        AppPreference.get().setUserId("10001");
        AppPreference.get().setUserToken("token");
        // 29 days ago is 2,505,600 seconds before now, in the seconds that AppPreference stores;
        // such a session still counts as live.
        AppPreference.get().setLoginTime(now - 29 * 24 * 3600);
        // create() alone is enough: the stored session is checked in onCreate, which finishes
        // sign-in and starts the main screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(login.isFinishing());
        waitForMainScreen(login);

        // 31 days, 2,678,400 seconds, is past the limit: the screen stays open and the stored user
        // id and token are emptied.
        AppPreference.get().setLoginTime(now - 31 * 24 * 3600);
        login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertFalse(login.isFinishing());
        assertTrue(AppPreference.get().getUserId().isEmpty());
        assertTrue(AppPreference.get().getUserToken().isEmpty());
    }

    @Test
    public void eachCheckShowsItsToast() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without the agreement tick every action is refused: submit toasts and guest entry starts
        // nothing.
        click(login, R.id.login_sumbit);
        assertEquals(string(R.string.prompt_noaccept_yhxyyszc), ShadowToast.getTextOfLatestToast());
        click(login, R.id.guest_login);
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        click(login, R.id.ddcl_login_xkxy_check);
        // The tick is stored in AppPreference as soon as it is clicked.
        assertTrue(AppPreference.get().getUserAgreement());
        click(login, R.id.login_sumbit);
        assertEquals(string(R.string.forum_login_user_noempty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_username, "someone");
        click(login, R.id.login_sumbit);
        assertEquals(string(R.string.forum_login_pass_noempty), ShadowToast.getTextOfLatestToast());

        // A register name not in address form is refused before any code is requested; a
        // well-formed one gets past that check, so the missing code is reported next.
        type(login, R.id.regedit_username, "not-an-address");
        click(login, R.id.regedit_getyanzhenma);
        assertEquals(string(R.string.forum_login_phone_noempty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.regedit_username, "someone@example.com");
        type(login, R.id.regedit_password, "pass");
        click(login, R.id.regedit_sumbit);
        assertEquals(string(R.string.forum_login_yzm_noempty), ShadowToast.getTextOfLatestToast());

        // With WeChat absent the button shows its toast after a background check and then hides
        // itself.
        click(login, R.id.wx_login);
        waitFor(() -> string(R.string.forum_login_wechat_noempty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("WeChat isn't installed here", View.GONE, login.findViewById(R.id.wx_login).getVisibility());

        click(login, R.id.guest_login);
        // A guest goes to the main screen with guestuser true, which leaves out the cloud-space
        // entry there.
        Intent guest = shadowOf(login).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), guest.getComponent().getClassName());
        assertTrue(guest.getBooleanExtra("guestuser", false));
    }

    @Test
    public void panelsPasswordEyeAndAgreementPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View signInPanel = login.findViewById(R.id.community_user_login);
        View registerPanel = login.findViewById(R.id.community_user_regedit);
        View resetPanel = login.findViewById(R.id.community_user_reset);
        click(login, R.id.login_regedit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, signInPanel.getVisibility());
        assertEquals(View.VISIBLE, registerPanel.getVisibility());
        // Back on the register panel returns to the sign-in panel instead of closing the screen.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, signInPanel.getVisibility());
        assertEquals(View.GONE, registerPanel.getVisibility());
        click(login, R.id.login_forget);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, resetPanel.getVisibility());
        click(login, R.id.reset_login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, signInPanel.getVisibility());
        assertEquals(View.GONE, resetPanel.getVisibility());

        EditText password = login.findViewById(R.id.login_password);
        // The eye toggles its selected state and swaps the field between plain and masked text.
        click(login, R.id.login_password_show);
        assertTrue(login.findViewById(R.id.login_password_show).isSelected());
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login, R.id.login_password_show);
        assertFalse(login.findViewById(R.id.login_password_show).isSelected());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(login, R.id.ddcl_xkxy_login);
        // The agreement links open AppWebViewActivity with viewtypes 4 and 5.
        assertEquals(4, shadowOf(login).getNextStartedActivity().getIntExtra("viewtype", 0));
        click(login, R.id.ddcl_yszc_regedit);
        assertEquals(5, shadowOf(login).getNextStartedActivity().getIntExtra("viewtype", 0));
    }
}
