/*
 * Both readers open a MediaExtractor on a path or an asset descriptor, share one track scan, and
 * release the extractor in finally.
 */
package videoinfo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Stand-in for the video-info library: reads the format of the first video track with
 * MediaExtractor. Returns null when the file cannot be read or has no video track.
 */
public class VideoFormatReader {

    public static MediaFormat readFromFile(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return videoFormat(extractor);
        } catch (Exception e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    public static MediaFormat readFromAsset(Context context, String assetPath) {
        MediaExtractor extractor = new MediaExtractor();
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return videoFormat(extractor);
        } catch (Exception e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    private static MediaFormat videoFormat(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return format;
            }
        }
        return null;
    }
}
