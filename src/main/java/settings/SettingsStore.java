package settings;

import device.DeviceInfo;

/**
 * App-wide settings; at start-up it takes the device facts they depend on.
 */
public class SettingsStore {

    private static SettingsStore instance;
    private DeviceInfo deviceInfo;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public void apply(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
