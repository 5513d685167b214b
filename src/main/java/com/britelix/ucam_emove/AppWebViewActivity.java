/*
 * Shows one of several remote web pages inside an in-app WebView, chosen by the integer "viewtype"
 * extra of the starting intent, and finishes at once when the intent is missing or the extra is 0.
 * onCreate configures the WebView and sets the title for the type, then starts a worker thread
 * that checks connectivity and hands the page URL to mHandler, which loads it on the main thread.
 * Links with http or https schemes stay in the WebView, while any other scheme goes to an external
 * app, and mLastTime ties a failed launch to a following retry. Font scaling is pinned to 1.0, and
 * back navigation walks the web history before leaving.
 */
package com.britelix.ucam_emove;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

public class AppWebViewActivity extends Activity implements View.OnClickListener {
    private WebView mWebView;
    /**
     * Message code for a load request; msg.obj must then carry the URL as a String.
     */
    private static final int HANDLE_LOAD_URL = 1;
    private ProgressBar mWebProgressBar;
    /**
     * Page selector read from the "viewtype" extra: 1 to 10 each pick a title and a URL, 0 closes
     * the activity, and any other value keeps the layout's default title and loads nothing.
     */
    private int mViewType = 0;

    /**
     * Time in milliseconds of the last external launch that threw, or 0 after one succeeds;
     * shouldOverrideUrlLoading compares it against a 1000 ms window.
     */
    private long mLastTime = 0;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage and posted
     * Runnables run where WebView, Toast and finish calls are allowed; the worker thread in
     * onCreate reaches the UI only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_LOAD_URL) {
                String url = (String) msg.obj;
                mWebView.loadUrl(url);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, or the framework throws, so
        // this comes before setContentView; setFeatureInt can only install the custom title layout
        // after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technicalsupport);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        // Registers with the shared activity list; onDestroy removes it again, so each created
        // instance is paired with one finishActivity call.
        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        mWebProgressBar = findViewById(R.id.web_progress);

        mWebView = findViewById(R.id.suport_webview);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // With no cache, every load goes to the network, which is why the worker thread checks
        // connectivity before loading.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load ordinary web links itself; every other
                // scheme is handled below and consumed by returning true.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                // A "twzhddp" link shortly after a failed scheme launch is opened as plain http
                if (url.startsWith("twzhddp") && (System.currentTimeMillis() - mLastTime) < 1000) {
                    // Example: a launch fails at 5000 ms and a "twzhddp" link follows at 5600 ms,
                    // a gap of 600 < 1000, so the prefix is swapped for "http" and sent to an
                    // external browsable handler; at 6200 ms the link would fall through to the
                    // generic launch below.
                    String newurl = url.replace("twzhddp", "http");
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newurl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector leaves only the action, category and
                        // data to choose the receiving app.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }catch (Exception e) {
                    }
                    return true;
                }

                try {
                    final Intent intent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    // A successful launch closes the window, so a "twzhddp" link is rewritten only
                    // within one second after a failure.
                    mLastTime = 0;
                } catch (Exception e) {
                    // Recording the failure time opens the 1000 ms window checked above.
                    mLastTime = System.currentTimeMillis();
                    // 防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                }
                // The WebView never loads a non-web scheme itself, whether or not an app was
                // found.
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Below 100 the bar shows the percentage; at 100 it is hidden with GONE, which
                // also frees its layout space.
                if (progress < 100) {
                    mWebProgressBar.setVisibility(View.VISIBLE);
                    mWebProgressBar.setProgress(progress);
                } else {
                    mWebProgressBar.setVisibility(View.GONE);
                }
            }

        });

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra reads as 0, so an intent without "viewtype" closes the activity just
        // like an explicit 0.
        mViewType = intent.getIntExtra("viewtype", 0);
        if (mViewType == 0) {
            finish();
            return;
        }

        // Cases 1 and 2 share the same title string; only their URLs in the worker thread differ.
        switch (mViewType) {
            case 1:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 2:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 3:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.cloud_user_xiyi);
                break;
            case 4:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.prompt_xukexieyi);
                break;
            case 5:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.prompt_yingshizhengce);
                break;
            case 6:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_sms);
                break;
            case 7:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_gfsc);
                break;
            case 8:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_jxpc);
                break;
            case 9:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_flhd);
                break;
            case 10:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_yjfw);
                break;
            default:
                break;
        }

        // The connectivity check reaches the network and so runs off the main thread; the result
        // returns through mHandler, either as a posted toast plus finish or as a HANDLE_LOAD_URL
        // message.
        new Thread() {
            @Override
            public void run() {

                if (MainUtils.checkInternet("http://api.camvendor.example/ucam/checkon.html") == false) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppWebViewActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                // The message is queued on the main thread, so the load cannot start before
                // onCreate has finished setting up the WebView and its clients.
                switch (mViewType) {
                    case 1:
                        Message.obtain(mHandler, HANDLE_LOAD_URL, "http://api.camvendor.example/ucam/help/dcamera/usb_technicalsupport.html").sendToTarget();
                        break;
                    case 2:
                        Message.obtain(mHandler, HANDLE_LOAD_URL, "http://api.camvendor.example/ucam/help/dcamera/wifi_technicalsupport.html").sendToTarget();
                        break;
                    case 3:
                        Message.obtain(mHandler, HANDLE_LOAD_URL, "http://api.camvendor.example/ucam/help/dcamera/cloud_agreement.html").sendToTarget();
                        break;
                    case 4:
                        Message.obtain(mHandler, HANDLE_LOAD_URL, "http://api.camvendor.example/ucam/ddyhxy.html?productid=100002").sendToTarget();
                        break;
                    case 5:
                        Message.obtain(mHandler, HANDLE_LOAD_URL, "http://api.camvendor.example/ucam/ddyszc.html?productid=100002").sendToTarget();
                        break;
                    case 6: {
                        // Cases 6 to 10 append an id from AppPreference to the query string
                        // unencoded, so the page receives whatever that preference holds.
                        String sId = AppPreference.get().getDeviceId();
                        String url = "http://api.camvendor.example/ucam/jump_explain.php?device_id=" + sId;
                        Message.obtain(mHandler, HANDLE_LOAD_URL, url).sendToTarget();
                    }
                    break;
                    case 7: {
                        String sId = AppPreference.get().getUserId();
                        String url = "http://api.camvendor.example/ucam/jump_shop.php?product_id=100002&user_id=" + sId;
                        Message.obtain(mHandler, HANDLE_LOAD_URL, url).sendToTarget();
                    }
                    break;
                    case 8: {
                        String sId = AppPreference.get().getDeviceId();
                        String url = "http://api.camvendor.example/ucam/jump_bbs.php?device_id=" + sId;
                        Message.obtain(mHandler, HANDLE_LOAD_URL, url).sendToTarget();
                    }
                    break;
                    case 9: {
                        String sId = AppPreference.get().getDeviceId();
                        String url = "http://api.camvendor.example/ucam/jump_activity.php?device_id=" + sId;
                        Message.obtain(mHandler, HANDLE_LOAD_URL, url).sendToTarget();
                    }
                    break;
                    case 10: {
                        String sId = AppPreference.get().getDeviceId();
                        String url = "http://api.camvendor.example/ucam/help/emergency_service.php?device_id=" + sId;
                        Message.obtain(mHandler, HANDLE_LOAD_URL, url).sendToTarget();
                    }
                    break;
                    default:
                        break;
                }
            }
        }.start();
    }

    @Override
    public Resources getResources() {
        // Only up to API 25: a system font scale above 1.0, such as 1.3, is lowered to 1.0 and
        // written back into these Resources, while a smaller one such as 0.85 is kept; newer APIs
        // are handled in attachBaseContext.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (configuration.fontScale > 1.0f) {
                configuration.fontScale = 1.0f;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Above API 25 the scale is set to 1.0 in both directions and a new context is built from
        // that configuration, so every resource lookup in this activity uses standard text size.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = base.getResources().getConfiguration();
            configuration.fontScale = 1.0f;  //0.85 小, 1 标准大小, 1.15 大，1.3超大 ，可以自己调整
            base = base.createConfigurationContext(configuration);
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override

    public void onClick(View v) {

        // Only the back button gets a listener; the menu view is hidden in onCreate.
        int id = v.getId();
        if (id == R.id.app_back) {
            onBackPressed();

        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through pages visited inside the WebView and closes the activity only
        // once that history is empty.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            super.onBackPressed();
        }


    }

}
