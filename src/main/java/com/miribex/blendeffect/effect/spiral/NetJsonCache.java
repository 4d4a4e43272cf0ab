package com.miribex.blendeffect.effect.spiral;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.image.ImageLoader;

/**
 * Disk cache of JSON answers keyed by URL, in a folder named by the namespace. A body is fresh
 * while younger than the max-age recorded for its URL; callbacks arrive on the main thread.
 */
public class NetJsonCache {
    private static final String TAG = "NetJsonCache";
    private static final String PREFS = "net_json_cache";

    private final Context context;
    private final String name;
    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CacheCallback cacheCallback;

    public interface CacheCallback {
        void jsonDown(String json);

        void dataError();
    }

    public NetJsonCache(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.dir = new File(context.getCacheDir(), "netjson/" + name);
    }

    public void setCacheCallback(CacheCallback cacheCallback) {
        this.cacheCallback = cacheCallback;
    }

    /** Records how long a body fetched from url stays fresh. */
    public static void setNetApiMaxAge(Context context, String url, long maxAge) {
        prefs(context).edit().putLong("maxage_" + url, maxAge).apply();
    }

    /** True when there is no fresh copy: never stored, no max-age, or older than the max-age. */
    public boolean isExpires(Context context, String url) {
        long time = prefs(context).getLong("time_" + name + "_" + url, -1);
        long maxAge = prefs(context).getLong("maxage_" + url, -1);
        if (time < 0 || maxAge < 0 || !cacheFile(url).exists()) {
            return true;
        }
        return System.currentTimeMillis() - time > maxAge;
    }

    /** True when a max-age was recorded for url, so an earlier body exists. */
    public boolean isMaxSet(Context context, String url) {
        return prefs(context).contains("maxage_" + url);
    }

    /** The stored body for url, or null. */
    public String get(String url) {
        File file = cacheFile(url);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(ImageLoader.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the call in the background; a successful body is stored for url and handed to
     * jsonDown. mode 0: nothing cached yet, 1: refreshing a stale or unusable copy (logged only).
     */
    public void getJsonFromNet(Call call, final String url, final int mode) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "fetch failed, mode " + mode + ": " + e);
                postResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        body = r.body().string();
                        put(url, body);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    body = null;
                }
                Log.d(TAG, "fetched, mode " + mode + ": " + (body != null));
                postResult(body);
            }
        });
    }

    private void postResult(final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cacheCallback == null) {
                    return;
                }
                if (body != null) {
                    cacheCallback.jsonDown(body);
                } else {
                    cacheCallback.dataError();
                }
            }
        });
    }

    private void put(String url, String body) throws IOException {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(cacheFile(url))) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        prefs(context).edit().putLong("time_" + name + "_" + url, System.currentTimeMillis()).apply();
    }

    private File cacheFile(String url) {
        return new File(dir, Integer.toHexString(url.hashCode()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
