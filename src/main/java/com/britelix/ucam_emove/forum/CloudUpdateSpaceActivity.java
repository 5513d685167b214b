/*
 * Lets the user buy a cloud storage plan and shows their current usage. onCreate builds the plan
 * grid and calls getShopping, which fetches the catalogue on HttpUtils.sThreadPool and fills
 * GoodsItemAdapter. Submitting the selected plan asks the server for a payment order and then
 * either sends an in-app WeChat payment request or opens CloudPayActivity with the returned
 * code_url. Every onResume checks the last prepay id and reloads the user's usage, using a cached
 * JSON file when the request fails. Background work never touches views directly; results reach
 * the UI thread through mHandler.
 */
package com.britelix.ucam_emove.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_emove.AppPreference;
import com.britelix.ucam_emove.AppWebViewActivity;
import com.britelix.ucam_emove.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUpdateSpaceActivity extends Activity implements View.OnClickListener {

    /**
     * Grid of purchasable plans, backed by mGoodsItemAdapter, which also holds which cell is
     * selected.
     */
    private GridView mShopGridView;
    private GoodsItemAdapter mGoodsItemAdapter;
    private TextView mCurUsedView;
    private TextView mCurTimeView;
    /**
     * WeChat API object, created and registered in onCreate before onClick uses it to check
     * whether the app is installed and to send the payment request.
     */
    private IWXAPI iwxapi;
    /**
     * Stays null until an in-app payment order succeeds, so checkPayStatus does nothing before the
     * first purchase attempt; afterwards every onResume queries that order.
     */
    private String mPrepayId = null;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread and may update views.
     */
    private Handler mHandler = new Handler();
    /**
     * Written by the getUserInfo worker and read by the runnable it posts; null means neither the
     * server nor the cache produced a record, and the UI update is skipped.
     */
    private ForumUserInfo mUserInfo;
    /**
     * Guards getUserInfo so a resume while a fetch is still running does not start a second one;
     * the worker sets it and clears it when it finishes.
     */
    private boolean mbGetUserInfo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, and setFeatureInt for the
        // custom title is applied only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE | Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_update_cloud);
        // Registers with the shared ActivityManager; onDestroy passes the same instance to
        // finishActivity, so every add is paired with that call.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.forum__user_title);
        mShopGridView = findViewById(R.id.cloud_buy_goods_grid);
        mGoodsItemAdapter = new GoodsItemAdapter(this);
        mShopGridView.setAdapter(mGoodsItemAdapter);
        // A tap only moves the selection highlight; nothing is bought until the submit button is
        // pressed.
        mShopGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mGoodsItemAdapter.setSelected(position);
            }
        });
        findViewById(R.id.cloud_buy_submit).setOnClickListener(this);
        findViewById(R.id.cloud_xiyi).setOnClickListener(this);
        mCurUsedView = findViewById(R.id.cloud_cur_used);
        mCurTimeView = findViewById(R.id.cloud_cur_pay);
        // The same id is passed to createWXAPI, registerApp and later PayReq.appId, and the three
        // must agree for the payment request to be accepted.
        iwxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
        iwxapi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
        // First catalogue load; when it succeeds the last plan is marked as recommended and
        // preselected.
        getShopping();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    // 禁止字体放大
    @Override
    public Resources getResources() {
        // Keeps the layout from growing with the system font size on API 25 and lower: a fontScale
        // above 1.0 is reset to 1.0 and pushed back into the shared Resources on every call. A
        // scale below 1.0 is left unchanged.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1.0f) {
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // On API 26 and later the activity instead runs on a configuration context whose fontScale
        // is exactly 1.0, so both larger and smaller system scales are replaced. The getResources
        // override skips its clamp on these versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = base.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            super.attachBaseContext(base.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start too, but checkPayStatus returns at once while mPrepayId is null;
        // after the payment app hands control back, this is where the pending order gets queried.
        checkPayStatus();
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cloud_buy_submit:
                // getSelected returns null when no valid position was ever chosen, for example
                // when the catalogue failed to load, and the user only sees a toast.
                final GoodsItem selGoodsItem = mGoodsItemAdapter.getSelected();
                if (selGoodsItem == null) {
                    Toast.makeText(CloudUpdateSpaceActivity.this, R.string.forum_shop_choise, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Chooses the payment path: with WeChat installed the server returns signed in-app
                // payment fields; otherwise the request carries trade=NATIVE and the server
                // returns a code_url shown by another screen.
                if (iwxapi.isWXAppInstalled()) {
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> mapParams = new HashMap<String, String>();
                            mapParams.put("username", AppPreference.get().getUserName());
                            mapParams.put("usertoken", AppPreference.get().getUserToken());
                            mapParams.put("volume", selGoodsItem.volume);
                            mapParams.put("price", selGoodsItem.pricediscount);
                            mapParams.put("id", selGoodsItem.sid);
                            mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                            // The order is built from the plan's sid, volume and discounted price
                            // plus the stored user name and token; this blocks, which is why it
                            // runs on the thread pool.
                            String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.order.wechat_pay", mapParams);
                            int nResultCode = 0;
                            String nonceStr = "";
                            String timeStamp = "";
                            String prepayId = "";
                            String sign = "";
                            String resMsg = getResources().getString(R.string.forum_opt_failed);
                            // An empty reply, or one of four characters or fewer, is not parsed;
                            // nResultCode stays 0 and the toast shows the localized failure text.
                            if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                                try {
                                    JSONObject jsonObj = new JSONObject(strApiStreamRes);
                                    nResultCode = jsonObj.optInt("code");
                                    resMsg = jsonObj.optString("msg");
                                    // Only code 1 counts as success; any other code leaves the
                                    // payment fields empty and no request is sent, though the
                                    // server's msg is still shown.
                                    if (nResultCode == 1) {
                                        prepayId = jsonObj.getString("prepayid");
                                        nonceStr = jsonObj.getString("noncestr");
                                        timeStamp = jsonObj.getString("timestamp");
                                        sign = jsonObj.getString("sign");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final String msg = resMsg;
                            // The toast must be posted to the UI thread because this runnable runs
                            // on a pool thread; it shows the server msg, or the failure text when
                            // nothing was parsed.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CloudUpdateSpaceActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            if (nResultCode == 1) {
                                // Remembered so that the next onResume, after the payment app
                                // returns, can ask the server about this order.
                                mPrepayId = prepayId;
                                // The prepay id, nonce, timestamp and signature all come from the
                                // server reply; the partner id and "Sign=WXPay" package value are
                                // fixed.
                                PayReq request = new PayReq();
                                request.appId = "WECHAT_APP_ID_PLACEHOLDER";
                                request.partnerId = "WECHAT_PARTNER_ID_PLACEHOLDER";
                                request.prepayId = prepayId;
                                request.packageValue = "Sign=WXPay";
                                request.nonceStr = nonceStr;
                                request.timeStamp = timeStamp;
                                request.sign = sign;
                                iwxapi.sendReq(request);
                            }
                        }
                    });
                } else {
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> mapParams = new HashMap<String, String>();
                            mapParams.put("username", AppPreference.get().getUserName());
                            mapParams.put("usertoken", AppPreference.get().getUserToken());
                            mapParams.put("volume", selGoodsItem.volume);
                            mapParams.put("price", selGoodsItem.pricediscount);
                            mapParams.put("id", selGoodsItem.sid);
                            // Same order request as the in-app branch plus trade=NATIVE, which
                            // makes the server answer with code_url instead of signed payment
                            // fields.
                            mapParams.put("trade", "NATIVE");
                            mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                            String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.order.wechat_pay", mapParams);
                            int nResultCode = 0;
                            String code_url = "";
                            String resMsg = getResources().getString(R.string.forum_opt_failed);
                            if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                                try {
                                    JSONObject jsonObj = new JSONObject(strApiStreamRes);
                                    nResultCode = jsonObj.optInt("code");
                                    resMsg = jsonObj.optString("msg");
                                    if (nResultCode == 1) {
                                        code_url = jsonObj.getString("code_url");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final String msg = resMsg;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CloudUpdateSpaceActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Tested on code_url rather than the result code; the field is filled
                            // only when code is 1 and the JSON parses, so any failure leaves the
                            // user on this screen with the toast.
                            if (!TextUtils.isEmpty(code_url)) {
                                Intent intent = new Intent();
                                intent.setClass(CloudUpdateSpaceActivity.this, CloudPayActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                intent.putExtra("code_url", code_url);
                                startActivity(intent);
                            }
                        }
                    });
                }

                break;
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.cloud_xiyi:
                Intent intent = new Intent();
                intent.setClass(this, AppWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                // AppWebViewActivity reads the viewtype extra to pick the page it shows.
                intent.putExtra("viewtype", 3);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Requests the first page of up to 20 orders of type "volume" with status 9 for the current
     * user id and reads the result code.
     */
    public void getOrderList() {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("user_id", AppPreference.get().getUserId());
                mapParams.put("page", "1");
                mapParams.put("number", "20");
                mapParams.put("type", "volume");
                mapParams.put("status", "9");
                mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.order.order_list", mapParams);
                int nResultCode = 0;
                if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                    try {
                        JSONObject jsonObj = new JSONObject(strApiStreamRes);
                        nResultCode = jsonObj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reloads the plan catalogue: on code 1 the adapter is cleared and refilled from the data
     * array in server order. Any other code produces a failure toast, and a short or empty reply
     * does nothing at all.
     */
    public void getShopping() {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("user_id", AppPreference.get().getUserId());
                mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.order.volume", mapParams);
                if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                    try {
                        JSONObject jsonObj = new JSONObject(strApiStreamRes);
                        int nResultCode = jsonObj.optInt("code");
                        if (nResultCode == 1) {
                            // Clearing first means a reload replaces the plans instead of
                            // appending duplicates; mSelPosition is left as it was until
                            // setSelected runs.
                            mGoodsItemAdapter.removeAll();
                            JSONArray dataArray = jsonObj.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonShopItem = dataArray.getJSONObject(i);
                                GoodsItem goodsItem = new GoodsItem();
                                // getString throws JSONException if any of these keys is missing,
                                // which is caught below; plans added before the bad entry stay in
                                // the adapter.
                                goodsItem.sid = jsonShopItem.getString("id");
                                goodsItem.volume = jsonShopItem.getString("volume");
                                goodsItem.price = jsonShopItem.getString("price");
                                goodsItem.pricediscount = jsonShopItem.getString("price_discount");
                                goodsItem.type = jsonShopItem.getString("type");
                                goodsItem.desc = jsonShopItem.getString("desc");
                                mGoodsItemAdapter.addItem(goodsItem);
                            }
                            // 最后一个是推荐
                            if (mGoodsItemAdapter.getCount() > 0) {
                                // The recommendation badge goes to whichever plan the server lists
                                // last; with an empty array nothing is marked.
                                GoodsItem goodsItem = (GoodsItem) mGoodsItemAdapter.getItem(mGoodsItemAdapter.getCount() - 1);
                                goodsItem.brecommend = true;
                            }
                            // Selecting the last index also calls notifyDataSetChanged on the UI
                            // thread, so the grid redraws with the new items. With no items the
                            // index is -1, the selection is left unchanged and only the refresh
                            // happens.
                            mHandler.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  mGoodsItemAdapter.setSelected(mGoodsItemAdapter.getCount() - 1);
                                              }
                                          }

                            );
                        } else {
                            // A well-formed reply whose code is not 1 is reported with the generic
                            // localized message, not the server's msg.
                            mHandler.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  Toast.makeText(CloudUpdateSpaceActivity.this, getResources().getString(R.string.forum_opt_failed), Toast.LENGTH_SHORT).show();
                                              }
                                          }

                            );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the details of the order behind mPrepayId and reads the result code into
     * nResultCode.
     */
    private void checkPayStatus() {
        if (mPrepayId == null)
            return;
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("prepayid", mPrepayId);
                mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.order.order_details", mapParams);
                int nResultCode = 0;
                if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                    try {
                        JSONObject jsonObj = new JSONObject(strApiStreamRes);
                        nResultCode = jsonObj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the user's profile and storage figures and draws them into the header. A server reply
     * with code 1 is saved to the cache and parsed; otherwise the last saved copy is parsed, so
     * offline starts still show the previous figures.
     */
    public void getUserInfo() {
        if (mbGetUserInfo)
            return;
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The flag is set on the worker thread, not before execute, so two calls made
                // before the task starts can both pass the check.
                mbGetUserInfo = true;
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("author_id", AppPreference.get().getUserId());
                mapParams.put("language", "" + MainUtils.getLanguage(CloudUpdateSpaceActivity.this));
                String strApiStreamRes = HttpUtils.submitText("http://api.shop-service.example/?s=Ucam.user.info", mapParams);
                int nResultCode = 0;
                if (!TextUtils.isEmpty(strApiStreamRes) && (strApiStreamRes.length() > 4)) {
                    try {
                        JSONObject jsonObj = new JSONObject(strApiStreamRes);
                        nResultCode = jsonObj.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The cache file is named per app, not per user, so it always holds the most
                // recent successful reply.
                String tmpJsonFile = MainUtils.getCachePath(CloudUpdateSpaceActivity.this) + "/userinfo.json";
                if (nResultCode == 1) {
                    // 保存自己的信息
                    MainUtils.saveJsonText(tmpJsonFile, strApiStreamRes);
                    // The raw reply is written before parsing, so the file keeps the exact server
                    // text that getDataInfoFromJson is given next time.
                    mUserInfo = ForumUserInfo.getDataInfoFromJson(CloudUpdateSpaceActivity.this, strApiStreamRes, AppPreference.get().getUserId());
                } else {
                    // Used for any failure, including a short reply or bad JSON; what is returned
                    // when the file is absent depends on getJsonText and getDataInfoFromJson.
                    mUserInfo = ForumUserInfo.getDataInfoFromJson(CloudUpdateSpaceActivity.this, MainUtils.getJsonText(tmpJsonFile), AppPreference.get().getUserId());
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUserInfo == null)
                            return;
                        double usedSize = 0;
                        // Defaults to 50 MB expressed in bytes (52428800) when the record gives no
                        // volume size; formatDataSize shows this as "50M".
                        double volumeSize = 50.0 * 1024 * 1024;
                        if (!TextUtils.isEmpty(mUserInfo.mUsedSize) && !"null".equals(mUserInfo.mUsedSize)) {
                            usedSize = Double.valueOf(mUserInfo.mUsedSize);
                            // Values under 20 are read as megabytes and turned into bytes: 5
                            // becomes 5 × 1024 × 1024 = 5242880. Anything 20 or larger is taken as
                            // bytes already.
                            if (usedSize < 20)
                                usedSize = usedSize * 1024 * 1024;
                        }
                        // Unlike mUsedSize, a literal "null" string is not filtered here;
                        // Double.valueOf would throw NumberFormatException on it.
                        if (!TextUtils.isEmpty(mUserInfo.mVolumeSize)) {
                            volumeSize = Double.valueOf(mUserInfo.mVolumeSize);
                        }
                        mCurUsedView.setText(formatDataSize(usedSize) + "/" + formatDataSize(volumeSize));
                        // Without both an expiry time and a plan id the user is treated as having
                        // no paid plan, and only the "no time" text is shown.
                        if (TextUtils.isEmpty(mUserInfo.mVolumeTime) || TextUtils.isEmpty(mUserInfo.mVolumeID)) {
                            mCurTimeView.setText(R.string.forum_commodity_notime);
                        } else {
                            mCurTimeView.setText(formatDataSize(volumeSize) + "(" + getResources().getString(R.string.forum_commodity_timeto) + mUserInfo.mVolumeTime + ")");
                        }
                        if (mUserInfo.mVIPLevel == 1) {
                            findViewById(R.id.user_viplogo).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.user_viplogo).setVisibility(View.GONE);
                        }
                        ImageView iconView = findViewById(R.id.user_icon);
                        // A missing or unreadable picture leaves the icon view showing whatever
                        // image it already had.
                        Bitmap bmp = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
                        if (bmp != null)
                            iconView.setImageBitmap(bmp);
                        TextView nameView = findViewById(R.id.user_name);
                        nameView.setText(mUserInfo.mUserName);

                        ProgressBar progressBar = findViewById(R.id.user_used_progress);
                        progressBar.setMax(100);
                        // Percentage of quota used, truncated to an int: 5242880 used of the
                        // 52428800 default gives 10. A zero or negative quota shows 0 rather than
                        // dividing by it.
                        if (volumeSize > 0) {
                            progressBar.setProgress((int) (usedSize * 100 / volumeSize));
                        } else
                            progressBar.setProgress(0);
                    }
                });
                // Cleared right after the UI update is posted, not after it runs, so a new fetch
                // may start before the previous figures are drawn.
                mbGetUserInfo = false;
            }
        });
    }

    /**
     * One plan from the catalogue, with every field kept as the server's string. volume is in
     * megabytes as formatMSize expects, and pricediscount is what gets charged.
     */
    class GoodsItem {
        String sid;
        String volume;
        String price;
        String pricediscount;
        String type;
        String desc;
        boolean brecommend;
    }

    /**
     * Holds the plan list and the single selected position; the grid highlights the cell whose
     * position matches mSelPosition.
     */
    private class GoodsItemAdapter extends BaseAdapter {

        private ArrayList<GoodsItem> datalist;
        private Context mContext;
        /**
         * -1 means nothing is selected; getSelected then returns null and the submit handler asks
         * the user to choose.
         */
        private int mSelPosition = -1;

        public GoodsItemAdapter(Context context) {
            datalist = new ArrayList<GoodsItem>();
            mContext = context;
        }

        /**
         * Positions outside the list are ignored and the old selection is kept, but the grid is
         * refreshed either way.
         */
        public void setSelected(int position) {
            if (position >= 0 && position < datalist.size()) {
                mSelPosition = position;
            }
            notifyDataSetChanged();
        }

        public boolean addItem(GoodsItem item) {
            // GoodsItem does not override equals, so contains compares references and a newly
            // built item is always added.
            if (!datalist.contains(item)) {
                datalist.add(item);
                return true;
            } else
                return false;
        }

        /**
         * Re-checks the bounds because removeAll can shrink the list below a selection made
         * earlier.
         */
        public GoodsItem getSelected() {
            if (mSelPosition >= 0 && mSelPosition < datalist.size()) {
                return datalist.get(mSelPosition);
            }
            return null;
        }

        public void removeAll() {
            datalist.clear();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a reload of the
            // catalogue.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;
            // Rows are inflated only when no recycled view is offered; recycled views carry their
            // ViewHolder in the tag, which avoids repeated findViewById lookups.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.activity_forum_update_cloud_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.frame = view.findViewById(R.id.cloud_item_frame);
                viewHolder.recommend = view.findViewById(R.id.volume_recommend);
                viewHolder.volumeView = view.findViewById(R.id.volume_size);
                viewHolder.priceView = view.findViewById(R.id.price);
                viewHolder.pricediscountView = view.findViewById(R.id.price_discount);
                viewHolder.descView = view.findViewById(R.id.desc);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            GoodsItem item = datalist.get(position);
            viewHolder.pricediscountView.setText(item.pricediscount);
            viewHolder.priceView.setText("￥" + item.price);
            // The list price is struck through because pricediscount, shown without the currency
            // sign, is the price actually charged.
            viewHolder.priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.descView.setText(item.desc);
            viewHolder.volumeView.setText(item.volume);
            // Shows the raw volume first, then replaces it with the formatted size when non-empty;
            // the value must parse as a number, so 2048 is shown as "2G".
            if (!TextUtils.isEmpty(item.volume))
                viewHolder.volumeView.setText(formatMSize(Double.valueOf(item.volume)));
            if (item.brecommend) {
                viewHolder.recommend.setVisibility(View.VISIBLE);
            } else
                viewHolder.recommend.setVisibility(View.GONE);
            // Both branches are needed because recycled views keep the selected state of whatever
            // row used them before.
            if (mSelPosition == position)
                viewHolder.frame.setSelected(true);
            else
                viewHolder.frame.setSelected(false);
            return view;
        }

        class ViewHolder {
            View frame;
            View recommend;
            TextView volumeView;
            TextView priceView;
            TextView pricediscountView;
            TextView descView;
        }
    }

    /**
     * Formats a byte count. Anything under 1 MB is shown as a fraction of a megabyte with one
     * decimal, so 524288 gives "0.5M". Larger values are divided by 1024 until they are no longer
     * above 1024 and printed with no decimals: 3221225472 becomes 3145728, 3072, then 3, giving
     * "3G".
     */
    public static String formatDataSize(double size) {
        //File size单位分析
        final String[] units = new String[]{"B", "K", "M", "G", "T", "PB", "EB", "ZB", "YB"};
        if (size < 1024 * 1024)
            return String.format("%.1fM", size / (1024 * 1024));
        int i = 0;
        // The test is strictly greater, so an exact power stops one unit early: 1073741824 bytes
        // ends at 1024 with i = 2 and prints "1024M", not "1G".
        while (size > 1024) {
            size /= 1024;
            i++;
        }
        return String.format("%.0f%s", size, units[i]);
    }

    /**
     * Same scaling as formatDataSize, but the input is already in megabytes: 500 gives "500.0M"
     * and 2048 gives "2G".
     */
    public static String formatMSize(double size) {
        //File size单位分析
        final String[] units = new String[]{"M", "G", "T", "PB", "EB", "ZB", "YB"};
        if (size < 1024)
            return String.format("%.1fM", size);
        int i = 0;
        // Exactly 1024 skips the loop and prints "1024M"; the index can never exceed 6, since that
        // would need a value beyond the largest double.
        while (size > 1024) {
            size /= 1024;
            i++;
        }
        return String.format("%.0f%s", size, units[i]);
    }
}
