/*
 * Streams a zip archive entry by entry. Directory entries create folders, and each file entry gets
 * its parent folders created before it is written, with one 8 KB buffer reused for every file.
 */
package hb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.image.ImageLoader;

/**
 * Extracts a zip file into a folder, keeping the entries' relative paths.
 */
public class ZipUtils {

    public static void unzip(String zipFile, String destDir) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Needed because a file entry can come without a preceding directory entry for its
                // folder.
                out.getParentFile().mkdirs();
                // An existing file at the same path is overwritten; a failed write throws and ends
                // the extraction, with the zip stream closed by the outer try.
                try (OutputStream os = new FileOutputStream(out)) {
                    ImageLoader.copyStream(in, os, buffer);
                }
            }
        }
    }
}
