package adconfig;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import app.image.ImageLoader;
import services.ConfigManager;

/**
 * Local ad configuration: the placements, app-open rules and timeouts that AdConfigLoader reads
 * from the config key "ad_levelpart_info".
 */
public class AdConfigManager {

    private static final String CONFIG_KEY = "ad_levelpart_info";

    private static AdConfigManager instance;

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * Reads the JSON asset and stores its text under "ad_levelpart_info". An asset that cannot be
     * read leaves the key as it was.
     */
    public void loadConfig(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ConfigManager.setString(CONFIG_KEY, new String(ImageLoader.readBytes(in), "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Seconds between full-screen ads; nothing reads it. */
    public void setInterval(int interval) {
    }
}
