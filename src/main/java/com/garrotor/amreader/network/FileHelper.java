/*
 * Stateless helper with two file-system steps: making a folder path and writing a UTF-8 text file,
 * each creating missing folders first.
 */
package com.garrotor.amreader.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Folders and text files under an issue's download folder.
 */
public class FileHelper {

    /** The path of folder name inside parent, created if missing. */
    public String getFolder(String parent, String name) {
        File folder = new File(parent, name);
        // The mkdirs result is ignored, so the path is returned even when creation fails; callers
        // find out on the first write.
        folder.mkdirs();
        return folder.getPath();
    }

    /** Writes text as UTF-8 to folder/name; null text writes nothing. */
    public boolean writeFile(String folder, String name, String text) {
        if (text == null) {
            return false;
        }
        new File(folder).mkdirs();
        Writer writer = null;
        try {
            // An existing file is overwritten, and the explicit UTF-8 keeps the bytes the same
            // whatever the device's default charset is.
            writer = new OutputStreamWriter(new FileOutputStream(new File(folder, name)), "UTF-8");
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
            }
        }
    }
}
