/*
 * Writes strings to files inside a folder that is created when missing, and turns a path into a
 * URL-escaped file name.
 */
package com.garrotor.amreader.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    /** Writes data as UTF-8 to dir/name, creating the folders on the way. */
    public static void writeFile(String data, String dir, String name) throws IOException {
        File folder = new File(dir);
        // mkdirs runs only when the folder is missing, and it also fails when a plain file already
        // has that path; either failure stops the write with an IOException.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + dir);
        // FileOutputStream truncates an existing file of that name, and the finally block closes
        // it even when the write throws.
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Same as writeFile under another name.
     */
    public static void saveToFile(String data, String dir, String name) throws IOException { writeFile(data, dir, name); }

    /** The last path segment, escaped for use in a URL ("my cover.jpg" gives "my%20cover.jpg"). */
    public static String formatFileName(String name) { return Uri.encode(AppUtils.getFileName(name)); }
}
