package app.image;

import java.io.File;

/**
 * File checks and folder clean-up for downloaded effect resources.
 */
public class FileUtils {

    /** True for an existing file or folder. */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Empties the folder (creating it when missing). */
    public static void clearDir(String dir) {
        File folder = new File(dir);
        deleteContents(folder);
        folder.mkdirs();
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
