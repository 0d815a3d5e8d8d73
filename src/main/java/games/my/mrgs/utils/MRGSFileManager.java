package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files of the SDK under the app's private files folder.
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    /**
     * The folder of stored sessions and avatars; made when missing.
     */
    @NonNull
    public static String getAuthPath() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs/auth");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean writeFile(@NonNull byte[] data, @NonNull File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not write " + file, e);
            return false;
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    @Nullable
    public static byte[] readFile(@NonNull File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not read " + file, e);
            return null;
        }
    }
}
