/*
 * Sets up the process when it starts. onCreate sorts the device's per-app heap limit into three
 * static memory flags, runs several startup initializers, records whether today is the install
 * day, and then starts the ad SDKs and the ad configuration. Other code reads the application
 * context and these flags through static fields, so their values hold only after onCreate has run.
 * If a startup step throws an Error, the process goes to the home screen and is killed before the
 * first-date and ad steps run.
 */
package com.miribex.blendeffect.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.miribex.blendeffect.adlevelpart.AppOpenManager;
import com.google.android.gms.ads.MobileAds;

import prefs.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import adconfig.AdConfigManager;

import device.DeviceInfo;

import ads.appopen.AppOpenAdManager;

public class PicLayerApplication extends MultiDexApplication {

    /**
     * Memory tier flags, set once in onCreate from ActivityManager.getMemoryClass in megabytes;
     * the three ranges do not overlap, so exactly one of them ends up true.
     */
    public static boolean isLowMemory = false;
    public static boolean isMediumMemory = false;
    public static boolean isLargeMemory = false;
    /**
     * Only recordFirstDate writes this, and it only ever sets it to true; the comparison uses
     * yyyy-MM-dd strings, so it stays true for the whole calendar day that was first stored.
     */
    public static boolean isFirstDay;// if this is the first day of app installed, we think it is firstDay
    public static AppOpenAdManager appOpenAdManager;
    int memoryClass;
    static Context appContext;
    private AppOpenManager appOpenManager;

    /**
     * The ad SDK and config calls share one try block, so an exception in an earlier call skips
     * the later ones, while the app-open manager below is created in either case.
     */
    private void initAds() {
        try {
            MobileAds.initialize(this);

            //AppLovin Initialization
            AppLovinSdk.getInstance(appContext).setMediationProvider("max");
            AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                }
            });

            AdConfigManager.getInstance().loadConfig(this, "ad_json_local.json");
            AdConfigManager.getInstance().setInterval(15);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //App Open Ad
        appOpenManager = new AppOpenManager(this);
    }

    /**
     * Reads the stored first date from the "temp" preference group and stores today's date if none
     * is there yet; later runs set the flag only when today's formatted string equals the stored
     * one.
     */
    private static void recordFirstDate(Context context) {
        String today = formatDate(new Date(), "yyyy-MM-dd");
        String firstdate = PreferenceHelper.getString(context, "temp", "firstdate");
        if (firstdate == null) {
            isFirstDay = true;
            PreferenceHelper.putString(context, "temp", "firstdate", today);
        } else {
            if (today.equals(firstdate)) {
                isFirstDay = true;
            }
        }
    }

    /**
     * Formats in the device's default locale and time zone, so the day boundary used by
     * recordFirstDate follows local time.
     */
    private static String formatDate(Date date, String patten) {
        SimpleDateFormat sdf = new SimpleDateFormat(patten);
        return sdf.format(date);
    }

    /**
     * Returns null until onCreate has assigned appContext.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Goes to the home screen and kills the app process.
     */
    public void restartApp(Context context) {
        // The launcher is brought to the front before the process is killed;
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that the initializers called later in onCreate can already use
        // getAppContext.
        appContext = getApplicationContext();
        ActivityManager myActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = myActivityManager.getMemoryClass();
        // Example: a memory class of 48 gives low false (48 > 32), medium true (32 < 48 < 64) and
        // large false (48 < 64).
        isLowMemory = myActivityManager.getMemoryClass() <= 32;
        if (myActivityManager.getMemoryClass() > 32 && myActivityManager.getMemoryClass() < 64) {
            isMediumMemory = true;
        }
        isLargeMemory = myActivityManager.getMemoryClass() >= 64;
        startup.AppInitializer.init(this);
        // An Exception thrown in this block is swallowed and startup continues, but an Error calls
        // restartApp and returns, which skips every step below it.
        try {
            GPUImageNativeLibrary.initGpuNativeLibrary(this);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            modules.ModuleManager.getInstance().init(this);
            settings.SettingsStore.getInstance().apply(DeviceInfo.get(appContext));

        } catch (Exception e) {
        } catch (Error error) {
            restartApp(appContext);
            return;
        }

        new agent.SdkAgent.Builder().setEnabled(true).build(this, "YOUR_SDK_API_KEY");

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        services.ConfigManager.init();

        // Runs before initAds, so isFirstDay is already decided when the ad setup starts.
        recordFirstDate(this);
        initAds();
    }
}
