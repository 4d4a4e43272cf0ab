/*
 * Saves a bitmap to the pictures directory through the shared ImageSaver instance and reports the
 * outcome to an OnSaveListener. saveBitmap builds a time-based file name whose extension follows
 * the compression format, then goes through saveBitmapToFile into saveBitmapInternal.
 * saveBitmapInternal checks the context, the bitmap, the external storage state and the free space
 * in that order. The first failing check shows a Toast where it can, calls onError and returns.
 * Only when every check passes is ImageSaver configured and started, and its callback releases the
 * instance before forwarding the result.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.wang.avi.R;

import java.util.Calendar;

import org.aurona.sysutillib.bitmap.output.save.SaveDIR;

import storage.StorageUtils;
import saver.ImageSaver;
import save.OnSaveListener;

/**
 * 保存图片
 */
public class BitmapSaver {
    /**
     * 以当前时间生成文件名并保存图片
     */
    public static void saveBitmap(Context context, Bitmap bitmap, SaveDIR saveDir, Bitmap.CompressFormat format, OnSaveListener callback) {
        if (context == null) {
            if (callback != null) {
                callback.onError(new Exception("context is null"));
            }
            return;
        }
        // 创建文件名
        String fileName = "";
        // The app name resource serves twice: as the folder name and as the prefix of the file
        // name built below.
        String folderName = context.getResources().getString(R.string.app_name);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to give 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);
        // The fields are joined without zero padding, so each adds only as many digits as it has:
        // hour 9, minute 5 and second 30 give "9530".
        String nowString = Integer.toString(year) + Integer.toString(month) + Integer.toString(day)
                + Integer.toString(hour) + Integer.toString(minute) + Integer.toString(second) + Integer.toString(millisecond);
        // The extension defaults to .jpg for a null format, and the switch has no default branch,
        // so any other format value also keeps .jpg.
        String extension = ".jpg";
        if (format != null) {
            switch (format) {
                case JPEG:
                    extension = ".jpg";
                    break;
                case PNG:
                    extension = ".png";
                    break;
                case WEBP:
                    extension = ".webp";
                    break;
            }
        }
        fileName = nowString + extension;
        // The name passed on is the folder name, an underscore, the timestamp and the extension;
        // with PNG it ends in ".png".
        BitmapSaver.saveBitmapToFile(context, bitmap, saveDir, folderName + "_" + fileName, folderName, format, callback);
    }


    /**
     * 保存图片（始终保存到图片目录）
     */
    public static void saveBitmapInternal(Context context, String fileName, Bitmap bitmap, SaveDIR saveDir, String folderName, Bitmap.CompressFormat quality, OnSaveListener callback, boolean checkSpace) {
        if (context == null) {
            if (callback != null) {
                callback.onError(new Exception("context is null"));
            }
            return;
        }
        // A recycled bitmap is refused like a null one, since its pixels can no longer be used.
        if (bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(context, context.getResources().getString(com.backgrounderaser.cutout.photoeditor.R.string.warning_no_image), Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onError(new Exception("bitmap is null"));
            }
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, context.getResources().getString(com.backgrounderaser.cutout.photoeditor.R.string.warning_no_sd), Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onError(new Exception("sd is null"));
            }
            return;
        }

        // The available space is divided by 1024 with integer division before the comparison with
        // 10, so a raw value of 10239 becomes 9 and the save is refused, while 10240 passes.
        long freeSpace = StorageUtils.getAvailableSpace(context) / 1024;
        if (freeSpace < 10) {
            Toast.makeText(context, context.getResources().getString(com.backgrounderaser.cutout.photoeditor.R.string.warning_no_sdmemory), Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onError(new Exception("sd is full"));
            }
            return;
        }


        ImageSaver saver = ImageSaver.getInstance();
        saver.setSource(context, bitmap, fileName, SaveDIR.PICTURES, folderName, quality);
        // The wrapper releases the shared ImageSaver before handing the URI or the exception on to
        // the caller's listener, which may be null and is then skipped.
        saver.setCallback(new OnSaveListener() {
            @Override
            public void onSaved(Uri uri) {
                //保存成功
                ImageSaver.release();
                if (callback != null) {
                    callback.onSaved(uri);
                }
                ImageSaver.release();
            }

            @Override
            public void onError(Exception exception) {
                //保存失败
                ImageSaver.release();
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
        // save() is called last, after the source and the callback are in place.
        saver.save();
    }

    /**
     * 保存Bitmap到用户相册
     */
    public static void saveBitmapToFile(Context context, Bitmap bitmap, SaveDIR saveDir, String fileName, String folderName, Bitmap.CompressFormat quality, OnSaveListener callback) {
        saveBitmapInternal(context, fileName, bitmap, saveDir, folderName, quality, callback, true);
    }

}
