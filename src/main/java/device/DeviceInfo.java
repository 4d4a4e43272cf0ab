/*
 * Captures the device model, SDK level and display size at the moment get is called; the fields
 * are final, so a later rotation or resize is not reflected in an existing instance.
 */
package device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device facts the app's settings are tuned by: model, Android version and screen size.
 */
public class DeviceInfo {

    public final String model;
    public final int sdkInt;
    public final int screenWidth;
    public final int screenHeight;

    private DeviceInfo(String model, int sdkInt, int screenWidth, int screenHeight) {
        this.model = model;
        this.sdkInt = sdkInt;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public static DeviceInfo get(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The model text joins manufacturer and model with one space; width and height are pixels
        // from the resources' display metrics, so they follow the orientation at call time.
        return new DeviceInfo(Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.SDK_INT,
                metrics.widthPixels, metrics.heightPixels);
    }
}
