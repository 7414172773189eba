package backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the mobile library directory.
 */
public class FileUtils {

    /**
     * Copy a file, replacing any file already at the target. The target's directory is created
     * when missing.
     * @param from Path of the file to copy.
     * @param to Path of the copy.
     * @throws IOException If the source can't be read or the target can't be written.
     */
    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Delete a file. A path with no file there is left as it is.
     * @param path Path of the file to delete.
     */
    public static void delFile(String path) {
        new File(path).delete();
    }

    /**
     * Turn a name into one that can stand as a file name.
     * @param name Name to convert, e.g. a playlist name.
     * @return The name with each of / \ : * ? " < > | replaced by '_'.
     */
    public static String getValidFilename(String name) {
        return name.replaceAll("[/\\\\:*?\"<>|]", "_");
    }
}
