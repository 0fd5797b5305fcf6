/*
 * Builds a zip archive from either a single file or a whole directory tree, and can create a
 * target directory. zipFilesAtPath opens the archive and either streams one file under its last
 * path segment or walks the directory through zipSubFolder and zipFile. Directory entries are
 * named relative to the source's parent, so the source folder's name stays as the first path
 * segment. Any exception is logged and turned into a false result.
 */
package at.lanrotia.mobsig.library.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtil.class);

    private static final int BUFFER_SIZE = 2048;

    private ZipUtil() {
    }

    public static boolean zipFilesAtPath(String sourcePath, String toLocation) {

        File sourceFile = new File(sourcePath);
        File destFile = new File(toLocation);

        boolean success = false;

        try (FileOutputStream dest = new FileOutputStream(destFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {

            if (sourceFile.isDirectory()) {
                // The parent path length sets where entry names start. For example, with source
                // /a/b/dir the parent /a/b has length 4, so /a/b/dir/x.txt becomes dir/x.txt; a
                // null parent passes -1 and keeps the whole path.
                zipSubFolder(out, sourceFile, sourceFile.getParent() == null ? -1 : sourceFile.getParent().length());
            } else {
                FileInputStream fi = new FileInputStream(sourcePath);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                    out.putNextEntry(entry);
                    int count;

                    byte data[] = new byte[BUFFER_SIZE];
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }

            // Closing finishes the archive, writing the central directory, before success is set.
            out.close();

            success = true;
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
        }

        return success;
    }


    /**
     * A trailing slash names the directory itself, so /x/y/ creates /x/y. Otherwise the path is
     * taken as a file and its parent is created. mkdir makes only one level, so a missing
     * grandparent leaves nothing created.
     */
    public static void createDirIfNotExisting(String toLocation) {
        File destFile;
        if (toLocation.endsWith("/")) {
            destFile = new File(toLocation.substring(0, toLocation.length() - 1));
        } else {
            File uFile = new File(toLocation);
            destFile = uFile.getAbsoluteFile().getParentFile();
        }

        // Create directory
        if (!destFile.exists()) {
            destFile.mkdir();
        }
    }

    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        // listFiles returns null for an unreadable folder; the loop then throws, and
        // zipFilesAtPath returns false.
        File[] fileList = folder.listFiles();
        for (File file : fileList) {
            // Directories get no entries of their own, so empty folders do not appear in the
            // archive.
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                zipFile(out, file, basePathLength);
            }
        }
    }


    private static void zipFile(ZipOutputStream out, File file, int basePathLength) throws IOException {
        int count;
        String unmodifiedFilePath = file.getPath();
        // The +1 skips the separator after the base path.
        String relativePath = unmodifiedFilePath.substring(basePathLength + 1);
        FileInputStream fi = new FileInputStream(unmodifiedFilePath);
        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
        try {
            ZipEntry entry = new ZipEntry(relativePath);
            out.putNextEntry(entry);
            byte data[] = new byte[BUFFER_SIZE];

            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
        } finally {
            origin.close();
        }
    }

    private static String getLastPathComponent(String filePath) {
        // split drops trailing empty strings, so a/b.txt gives b.txt, dir/ gives dir, and a path
        // made only of slashes yields an empty array.
        String[] segments = filePath.split("/");
        String lastPathComponent = "";

        // Acts as an if, since the body returns at once.
        while (segments.length == 0) {
            return lastPathComponent;
        }

        lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }
}
