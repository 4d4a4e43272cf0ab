package settings;

import device.DeviceInfo;

/**
 * App-wide settings; at start-up it is given the device facts, which no setting depends on yet.
 */
public class SettingsStore {

    private static SettingsStore instance;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public void apply(DeviceInfo deviceInfo) {
    }
}
