/*
 * Process-wide setup and network control for the app. onCreate removes a leftover log folder; a
 * worker thread then loads preferences and sounds, creates storage folders and trims caches, while
 * the main thread registers a lifecycle counter and requests a cellular network. The counter
 * starts DeviceService when the first activity becomes visible and stops it when none remain,
 * making the cellular request again at that point. SetNetWork and RemoveNetWork share one callback
 * that binds the whole process to the granted network, while ConnectHotNetWork and
 * RemoveHotNetWork manage a separate Wi-Fi request for one SSID that only records its
 * availability.
 */
package com.britelix.ucam_emove;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.ucam_emove.device.DeviceService;
import com.britelix.ucam_emove.device.gpcam.GPCamPreference;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application {

    private static final boolean DEBUG = false;
    /**
     * Assigned in onCreate; getInstance returns null until the Application has been created.
     */
    private static MainApplication instance;
    /**
     * Starts true so the first activity start counts as coming to the foreground.
     */
    public static boolean isBackground = true;
    /**
     * Activities started and not yet stopped; only the lifecycle callbacks change it, on the main
     * thread.
     */
    private int countActivity = 0;
    public ConnectivityManager mConnectivityManager;
    public boolean isPhoneNet = false;

    /**
     * bUsedNetwork becomes true once the requested network is bound to the process, and
     * bRequestedNetwork is true while mNetworkCallback is registered; the Hot fields track
     * mHotNetworkCallback the same way.
     */
    private boolean bUsedNetwork = false;
    private boolean bUsedMobile = false;
    private boolean bUsedHotNetwork = false;
    private boolean bRequestedNetwork = false;
    private boolean bRequestedHotNetwork = false;

    private Process mLogProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.instance = this;

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        File oFile = new File("/sdcard/UCamLog/");
        if (oFile.exists()) {
            MainUtils.deleteFile(oFile);
        }

        UCamDevice.get().setLogLevel(1);
        VideoManager.get();

        // Nothing waits for this thread, so code reading AppPreference or SoundUtils right after
        // launch may run before the initialisation here completes.
        new Thread() {
            @Override
            public void run() {
                GPCamPreference.initPreference(getApplicationContext());
                AppPreference.initUCamPreference(getApplicationContext());
                SoundUtils.initSoundUtils(getApplicationContext());
                File oFile = new File(MainUtils.getDownLoadPath(MainApplication.this));
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }
                oFile = new File(MainUtils.getDataPath(MainApplication.this) + "/thumb");
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }
                oFile = new File(MainUtils.getUpdatePath(MainApplication.this));
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }

                oFile = new File(MainUtils.getCachePath(MainApplication.this));
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "icon", 100);
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "thumb", 200);
                oFile = new File(MainUtils.getCacheVideoPath(MainApplication.this));

                if (oFile.exists() == false) {
                    oFile.mkdirs();
                } else {
                    MainUtils.deleteCacheFiles(MainUtils.getCacheVideoPath(MainApplication.this), 50);
                }

                oFile = new File(MainUtils.getMediaDataPath(MainApplication.this));
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }

                SoundUtils.get().reloadSound();

                // Runs after the folders are created, so a cache folder over its size limit can be
                // deleted again here.
                deleteBigData();
            }
        }.start();
        closeAndroidPDialog();


        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: opening A then B gives counts 1 then 2, and the service starts only at
                // 1; moving from A to B starts B before A stops, so the count never reaches 0 and
                // the service keeps running.
                countActivity++;
                if (countActivity == 1 && isBackground) {
                    isBackground = false;
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    // From API 26 a service started this way must be a foreground service, which
                    // obliges it to call startForeground soon after starting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                    Log.e("Hz", "=====on front===========");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // At 0 or below the app is marked as background, the service stops, and unless the
                // hotspot is on the cellular network is requested again.
                if (countActivity <= 0 && !isBackground) {
                    isBackground = true;
                    Intent intent = new Intent(MainApplication.this, DeviceService.class);
                    stopService(intent);
                    Log.e("Hz", "=====on after===========");

                    if (!WiFiManager.isWiFiApEnabled(MainApplication.this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            SetNetWork(true);
                    }

                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });

        // Same cellular request at launch, skipped while the phone's hotspot is enabled.
        if (!WiFiManager.isWiFiApEnabled(MainApplication.this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                SetNetWork(true);
        }

    }

    public static MainApplication getInstance() {
        return instance;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void deleteBigData() {
        // Each folder is measured and deleted whole above its limit: 100 * 1024 * 1024 =
        // 104,857,600 bytes for the two thumbnail folders, 209,715,200 bytes for the cache folder.
        File oFile = new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail");
        long lSize = MainUtils.getFileSize(oFile);
        if (lSize > 100 * 1024 * 1024) {
            MainUtils.deleteFile(oFile);
        }
        oFile = new File(MainUtils.getDataPath(this) + File.separator + "PhotoThumbnail");
        lSize = MainUtils.getFileSize(oFile);
        if (lSize > 100 * 1024 * 1024) {
            MainUtils.deleteFile(oFile);
        }
        oFile = new File(MainUtils.getCachePath(this));
        lSize = MainUtils.getFileSize(oFile);
        if (lSize > (200 * 1024 * 1024)) {
            MainUtils.deleteFile(oFile);
        }
    }

    // Suppresses the hidden-API warning dialog shown on Android P
    private void closeAndroidPDialog() {
        try {
            // Makes the one-String constructor of the hidden PackageParser$Package class
            // accessible; a failure is only printed.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Gets the current ActivityThread through its static method, hence invoke(null), and
            // sets its mHiddenApiWarningShown flag to true so the framework treats the warning as
            // already shown; where these members do not exist the exception is ignored.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void SetNetWork(boolean usedMobile) {
        // Returns early only if the same transport is asked for again and a network is already
        // bound; a still-pending request for the same transport is replaced.
        if (this.bUsedMobile == usedMobile && bUsedNetwork)
            return;

        // The same callback object serves every request, and ConnectivityManager refuses a
        // callback that is still registered, so the previous request is released first.
        if (bRequestedNetwork)
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        bUsedMobile = usedMobile;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only the cellular request also demands the internet capability; the Wi-Fi request names
        // just the transport.
        if (this.bUsedMobile) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();

        Log.e("cdl", "================="+usedMobile);
        // The result arrives asynchronously through mNetworkCallback; bUsedNetwork changes only
        // when onAvailable runs.
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
        bRequestedNetwork = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void RemoveNetWork(){
        // Clears the process binding before releasing the request so new sockets return to the
        // system default network; with nothing requested, the call does nothing.
        if (bRequestedNetwork){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            bUsedNetwork = false;
            bRequestedNetwork = false;
        }
    }

    /**
     * True from the moment onAvailable binds the process until RemoveNetWork runs.
     */
    public boolean isUsedNetwork(){
        return bUsedNetwork;
    }

    /**
     * Called by ConnectivityManager when the requested network comes up; binding the process sends
     * all new sockets of the app through that network.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @TargetApi(Build.VERSION_CODES.M)
        public void onAvailable(Network network) {
            super.onAvailable(network);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mConnectivityManager.bindProcessToNetwork(network);
            } else {
                // 23 后这个方法舍弃了
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
            bUsedNetwork = true;
        }

    };

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ConnectHotNetWork(String strSsid, String strPwd) {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        // The SSID must match exactly as given, and the password is applied as a WPA2 passphrase.
        builder.setSsidPattern(new PatternMatcher(strSsid, PatternMatcher.PATTERN_LITERAL));
        builder.setWpa2Passphrase(strPwd);
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

        // 设置 NetworkRequestBuilder 参数
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        requestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest request = requestBuilder.build();
        // Releases any earlier hotspot request first so mHotNetworkCallback is never registered
        // twice.
        RemoveHotNetWork();
        mConnectivityManager.requestNetwork(request, mHotNetworkCallback);
        bRequestedHotNetwork = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void RemoveHotNetWork(){
        if (bRequestedHotNetwork){
            mConnectivityManager.unregisterNetworkCallback(mHotNetworkCallback);
            bUsedHotNetwork = false;
            bRequestedHotNetwork = false;
        }
    }

    /**
     * Unlike mNetworkCallback, this one does not bind the process; it only sets bUsedHotNetwork.
     */
    ConnectivityManager.NetworkCallback mHotNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @TargetApi(Build.VERSION_CODES.M)
        public void onAvailable(Network network) {
            super.onAvailable(network);

            bUsedHotNetwork = true;
        }
    };

}
