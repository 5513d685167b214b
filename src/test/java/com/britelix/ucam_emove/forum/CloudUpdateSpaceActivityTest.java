/*
 * Exercises CloudUpdateSpaceActivity against the replacement API server, with a freshly
 * registered, signed-in account in each test. It covers the goods grid and its default selection,
 * placing an order that opens CloudPayActivity with a payment code, the display of a paid plan and
 * its end date, and the fallback to a saved copy when the server is unreachable. It also covers
 * the two size formatters. Screen data comes from background requests, so each check on loaded
 * content first goes through waitFor.
 */
package com.britelix.ucam_emove.forum;

import static com.britelix.ucam_emove.TestSupport.serverUnreachable;
import static com.britelix.ucam_emove.TestSupport.signInNewAccount;
import static com.britelix.ucam_emove.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.britelix.ucam_emove.AppPreference;
import com.britelix.ucam_emove.R;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CloudUpdateSpaceActivityTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test starts the server and registers a new phone number, so no paid space or order
        // carries over between tests.
        mServer = ApiServer.start();
        AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
        signInNewAccount(mServer);
    }

    private static String text(CloudUpdateSpaceActivity shop, int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    /** The grid's own child at the position, after the grid is measured and laid out as the screen does. */
    private static View item(GridView grid, int position) {
        // A GridView creates item views only during layout, so the grid is measured and laid out
        // at a fixed 1080 by 1920 before getChildAt. The index counts laid-out children from the
        // first visible one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    @Test
    public void goodsShowWithTheLastSelectedAndBuyingOpensThePayCode() throws Exception {
        CloudUpdateSpaceActivity shop = Robolectric.buildActivity(CloudUpdateSpaceActivity.class).setup().get();
        GridView grid = shop.findViewById(R.id.cloud_buy_goods_grid);
        ListAdapter goods = grid.getAdapter();
        // Waits for both the three goods and the default selection on the last item, since the two
        // can appear on different passes of the looper.
        waitFor(() -> goods.getCount() == 3 && item(grid, 2).findViewById(R.id.cloud_item_frame).isSelected());
        View last = item(grid, 2);
        assertEquals(View.VISIBLE, last.findViewById(R.id.volume_recommend).getVisibility());
        assertEquals("100G", ((TextView) last.findViewById(R.id.volume_size)).getText().toString());
        assertEquals("400", ((TextView) last.findViewById(R.id.price_discount)).getText().toString());
        // Only the last item carries the recommend badge; the first item shows none.
        assertEquals(View.GONE, item(grid, 0).findViewById(R.id.volume_recommend).getVisibility());

        shop.findViewById(R.id.cloud_xiyi).performClick();
        // getIntExtra returns 0 when the extra is absent, so only a screen started with viewtype 3
        // passes.
        assertEquals(3, shadowOf(shop).getNextStartedActivity().getIntExtra("viewtype", 0));

        // Picking position 1 must move the selection there alone, so the asserts check all three
        // frames.
        grid.performItemClick(item(grid, 1), 1, 1);
        assertTrue(item(grid, 1).findViewById(R.id.cloud_item_frame).isSelected());
        assertFalse(item(grid, 0).findViewById(R.id.cloud_item_frame).isSelected());
        assertFalse(item(grid, 2).findViewById(R.id.cloud_item_frame).isSelected());
        shop.findViewById(R.id.cloud_buy_submit).performClick();
        // The order is placed in the background, so the test waits for the pay screen's start
        // before reading it.
        waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
        Intent pay = shadowOf(shop).getNextStartedActivity();
        assertEquals(CloudPayActivity.class.getName(), pay.getComponent().getClassName());
        String codeUrl = pay.getStringExtra("code_url");
        assertTrue(codeUrl, codeUrl.startsWith("weixin://wxpay/bizpayurl?pr="));

        Map<String, String> fields = new HashMap<>();
        // The text after "pr=" is the prepay id. Asking order_details for it proves the order
        // holds id "2", the item at position 1, and is still unpaid.
        fields.put("prepayid", codeUrl.substring(codeUrl.indexOf("pr=") + 3));
        JSONObject order = new JSONObject(HttpUtils.submitText(
                "http://api.shop-service.example/?s=Ucam.order.order_details", fields)).getJSONObject("data");
        assertEquals("the picked item is ordered", "2", order.getString("id"));
        assertEquals("unpaid", order.getString("status"));

        CloudPayActivity payScreen = Robolectric.buildActivity(CloudPayActivity.class, pay).setup().get();
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) payScreen.findViewById(R.id.cloud_pay_qrcode)).getDrawable();
        // The pay screen draws the code URL as a bitmap 512 pixels wide.
        assertEquals(512, qr.getBitmap().getWidth());
        payScreen.findViewById(R.id.app_back).performClick();
        assertTrue(payScreen.isFinishing());
    }

    @Test
    public void paidSpaceAndItsEndDateShow() throws Exception {
        // Places and pays an order directly, for item 2 with volume 10240 at price 90, so the
        // screen opens with a paid plan.
        Map<String, String> fields = new HashMap<>();
        fields.put("username", AppPreference.get().getUserName());
        fields.put("usertoken", AppPreference.get().getUserToken());
        fields.put("id", "2");
        fields.put("volume", "10240");
        fields.put("price", "90");
        fields.put("trade", "NATIVE");
        JSONObject order = new JSONObject(HttpUtils.submitText(
                "http://api.shop-service.example/?s=Ucam.order.wechat_pay", fields));
        mServer.markPaid(order.getString("prepayid"));

        CloudUpdateSpaceActivity shop = Robolectric.buildActivity(CloudUpdateSpaceActivity.class).setup().get();
        waitFor(() -> !text(shop, R.id.cloud_cur_pay).isEmpty());
        // The expected end date is one year of 365 days from now, 365 × 24 × 3600 × 1000 =
        // 31,536,000,000 ms, formatted as yyyy-MM-dd.
        String endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        // The quota shows as 10G, matching the ordered volume of 10240 = 10 × 1024.
        assertEquals("0.0M/10G", text(shop, R.id.cloud_cur_used));
        assertEquals("10G(" + shop.getString(R.string.forum_commodity_timeto) + endDate + ")",
                text(shop, R.id.cloud_cur_pay));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.user_viplogo).getVisibility());
        assertEquals(AppPreference.get().getUserName(), text(shop, R.id.user_name));
        // Loading the avatar writes it into the icon cache, named by user id, before it is
        // displayed.
        assertTrue("the avatar is fetched into the icon cache", new File(MainUtils.getCachePath(shop)
                + "/icon/" + AppPreference.get().getUserId() + ".png").isFile());
        assertTrue(((ImageView) shop.findViewById(R.id.user_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void savedCopyServesWhenTheServerFailsAndNothingPickedToasts() {
        CloudUpdateSpaceActivity shop = Robolectric.buildActivity(CloudUpdateSpaceActivity.class).setup().get();
        // The first screen runs against a reachable server: a new account shows no paid time, a
        // 50M quota and no VIP logo.
        waitFor(() -> !text(shop, R.id.cloud_cur_pay).isEmpty());
        assertEquals(shop.getString(R.string.forum_commodity_notime), text(shop, R.id.cloud_cur_pay));
        assertEquals("0.0M/50M", text(shop, R.id.cloud_cur_used));
        assertEquals(View.GONE, shop.findViewById(R.id.user_viplogo).getVisibility());

        serverUnreachable();
        // With the server unreachable, a second screen still shows the user name and quota, served
        // from what the first screen saved.
        CloudUpdateSpaceActivity offline = Robolectric.buildActivity(CloudUpdateSpaceActivity.class).setup().get();
        waitFor(() -> !text(offline, R.id.user_name).isEmpty());
        assertEquals(AppPreference.get().getUserName(), text(offline, R.id.user_name));
        assertEquals("0.0M/50M", text(offline, R.id.cloud_cur_used));

        // No goods loaded means nothing is picked, so submitting only shows a toast and starts no
        // activity.
        offline.findViewById(R.id.cloud_buy_submit).performClick();
        assertEquals(offline.getString(R.string.forum_shop_choise), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(offline).peekNextStartedActivity());
    }

    @Test
    public void sizesAreFormattedAcrossTheirUnitSteps() {
        // formatDataSize takes bytes. 512 × 1024 = 524,288 bytes is half a megabyte, shown as
        // 0.5M. Whole values at each unit step drop the decimal.
        assertEquals("0.5M", CloudUpdateSpaceActivity.formatDataSize(512 * 1024));
        assertEquals("50M", CloudUpdateSpaceActivity.formatDataSize(50.0 * 1024 * 1024));
        assertEquals("3G", CloudUpdateSpaceActivity.formatDataSize(3.0 * 1024 * 1024 * 1024));
        assertEquals("2T", CloudUpdateSpaceActivity.formatDataSize(2.0 * 1024 * 1024 * 1024 * 1024));
        // formatMSize takes megabytes. 512 gives 512.0M with its decimal kept, 2048 reaches 2G,
        // and 3 × 1024 × 1024 reaches 3T.
        assertEquals("512.0M", CloudUpdateSpaceActivity.formatMSize(512));
        assertEquals("2G", CloudUpdateSpaceActivity.formatMSize(2048));
        assertEquals("3T", CloudUpdateSpaceActivity.formatMSize(3.0 * 1024 * 1024));
    }
}
