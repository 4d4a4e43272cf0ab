/*
 * Represents an effect whose assets arrive as a zip at zipUri and are unpacked into a directory
 * resolved from the context, name and zipUri. downloadRes returns at once if that directory
 * exists; otherwise it starts a download whose listener unzips the file and posts an android
 * Message on the default EventBus with obj set to this resource. Before each post, downloadMessage
 * is set to "DownloadProgress", "DownloadFinish" or "DownloadError", which is how subscribers tell
 * the events apart. Background and foreground paths then point at fixed file names inside that
 * directory.
 */
package com.miribex.blendeffect.effect.spiral;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.miribex.blendeffect.application.PicLayerApplication;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import app.image.FileUtils;

import hb.ZipUtils;

import k7.RequestFactory;

import t7.DownloadHelper;

import u7.DownloadListener;
import u7.DownloadTask;

import bitmaps.BitmapUtils;

import x.ResourcePaths;

import analytics.Analytics;

public class EffectOnlineRes extends EffectRes {

    private static final String TAG = "EffectOnlineResT";

    public String zipUri;
    public String downloadMessage;
    // Shadows the field of EffectRes; online resources start out flagged as online.
    public boolean isOnlineRes = true;

    /**
     * pos and sourceTag are not used here beyond being echoed back in the posted messages, so
     * subscribers can find the list item and caller that asked for the download.
     */
    public void downloadRes(Context context, int pos, int sourceTag) {
        new File(getResPath(context));
        boolean isExist = FileUtils.exists(getResPath(context));
        Log.d(TAG, "downloadRes: fileExists" + FileUtils.exists(getBgPath()));
        // An existing resource directory counts as downloaded, the same test isDownloaded uses, so
        // a second call does nothing.
        if (isExist) {
            return;
        }
        GetRequest<File> request = RequestFactory.createRequest(zipUri);
        DownloadTask task = DownloadHelper.createTask(zipUri, request);
        task.prepare();
        task.addListener(new DownloadListener(zipUri) {
            @Override
            public void onFinish(File file, Progress progress) {
                Log.d(TAG, "onFinish: " + file);
                // Only DripVideo is logged as a video download; DripVideoTA and every other type
                // fall into the picture branch.
                if (getType().equals(Type.DripVideo)) {
                    Analytics.logEvent("VideoDownloadFinish");
                } else {
                    Analytics.logEvent("PictureDownloadFinish");
                }

                try {
                    // The directory is emptied before unzipping so files from an earlier
                    // extraction cannot mix with the new ones.
                    FileUtils.clearDir(getResPath(context));
                    ZipUtils.unzip(file.getAbsolutePath(), getResPath(context));
                } catch (Exception e) {
                    Log.d(TAG, "onFinish: ");
                    e.printStackTrace();
                    // A failed extraction leaves no directory behind, so the resource does not
                    // count as downloaded, and it is reported as a failed download.
                    FileUtils.clearDir(getResPath(context));
                    new File(getResPath(context)).delete();
                    onError(progress);
                    return;
                }

                // The same resource object carries the event kind in downloadMessage, so a
                // subscriber should read getDownloadMessage when the message arrives, before a
                // later callback overwrites it.
                Message message = Message.obtain();
                setDownloadMessage("DownloadFinish");
                message.obj = EffectOnlineRes.this;
                message.arg1 = pos;
                message.arg2 = sourceTag;
                EventBus.getDefault().post(message);
            }

            @Override
            public void onProgress(Progress progress) {
                Log.d(TAG, "onProgress: " + progress);
                Message message = Message.obtain();
                // On progress, arg1 holds a percentage rather than the position: a fraction of
                // 0.42 gives 42, and the cast truncates, so 0.999 gives 99.
                message.arg1 = (int) (progress.fraction * 100);
                message.arg2 = sourceTag;
                setDownloadMessage("DownloadProgress");
                message.obj = EffectOnlineRes.this;
                EventBus.getDefault().post(message);
            }

            @Override
            public void onError(Progress progress) {
                // Also reached from onFinish when extraction fails, so a bad zip shows the same
                // network toast.
                Toast.makeText(context, "Internet error, please check and try again.", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onError: ");
                Message message = Message.obtain();
                message.arg1 = pos;
                message.arg2 = sourceTag;
                setDownloadMessage("DownloadError");
                message.obj = EffectOnlineRes.this;
                EventBus.getDefault().post(message);
            }

            public void onRemove(Progress progress) {
            }

            @Override
            public void onStart(Progress progress) {
            }
        });
        task.start();
        // Logged once, right after the task is started, with the same DripVideo-only split as the
        // finish event.
        if (getType().equals(Type.DripVideo)) {
            Analytics.logEvent("VideoDownload");
        } else {
            Analytics.logEvent("PictureDownload");
        }

    }

    @Override
    public String getBgPath() {
        // Uses the application context, so the path can be built without a caller-supplied
        // Context.
        return getResPath(PicLayerApplication.getAppContext()) + "/main_bg.png";
    }

    @Override
    public String getFgPath() {

        // Both video types look for an mp4 foreground; all other types expect a png.
        if (getType().equals(Type.DripVideo) || getType().equals(Type.DripVideoTA)) {
            return getResPath(PicLayerApplication.getAppContext()) + "/main_fg.mp4";
        } else {
            return getResPath(PicLayerApplication.getAppContext()) + "/main_fg.png";
        }
    }

    public boolean isDownloaded() {
        new File(getResPath(PicLayerApplication.getAppContext()));
        return FileUtils.exists(getResPath(PicLayerApplication.getAppContext()));
    }


    /**
     * Every path in this class goes through here, so the download check, the unzip target and the
     * asset paths all agree on one directory.
     */
    private String getResPath(Context context) {
        return ResourcePaths.resolvePath(context, name, zipUri);
    }

    @Override
    public Bitmap getBgBitmap(Context context) {
        // Loads from the extracted file path, unlike the base class, which loads through app
        // resources.
        return BitmapUtils.loadBitmapFromPath(context, getBgPath());
    }

    @Override
    public String getDisIconPath() {
        // Returns the stored value as is, without the asset prefix the base class adds.
        return disIconPath;
    }

    public String getDownloadMessage() {
        return downloadMessage;
    }

    @Override
    public Bitmap getFgBitmap(Context context) {
        return BitmapUtils.loadBitmapFromPath(context, getFgPath());
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    public String getZipUri() {
        return zipUri;
    }

    @Override
    public boolean isOnlineRes() {
        return isOnlineRes;
    }

    public void setDownloadMessage(String downloadMessage) {
        this.downloadMessage = downloadMessage;
    }

    @Override
    public void setOnlineRes(boolean onlineRes) {
        isOnlineRes = onlineRes;
    }

    public void setZipUri(String zipUri) {
        this.zipUri = zipUri;
    }
}
