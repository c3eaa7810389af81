/*
 * Fetches one file over HttpURLConnection and maps every outcome to an int code that callers use
 * to decide on retries. downloadArticleFile only appends a query parameter and then delegates. The
 * body streams into name.part and is renamed to the final name only after a full read, so a
 * half-written file never sits under the real name.
 */
package com.garrotor.amreader.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one URL into a folder. Results: 1 saved, 0 worth retrying (network error or HTTP 5xx),
 * 3 give up (bad URL or other HTTP error), 4 no content to fetch (empty or "null" URL).
 */
public class DownloadUtils {

    public static final int RESULT_RETRY = 0, RESULT_OK = 1, RESULT_FAILED = 3, RESULT_NO_CONTENT = 4;

    /** The URL with downloadParam added to its query, if there is one. */
    public static int downloadArticleFile(String folder, String fileName, String url, String downloadParam) {
        if (url != null && downloadParam != null && downloadParam.length() > 0) {
            // The separator depends on whether a query already exists: "a/x.json" with "t=1"
            // becomes "a/x.json?t=1", and "a/x.json?v=2" becomes "a/x.json?v=2&t=1".
            url += (url.indexOf('?') < 0 ? "?" : "&") + downloadParam;
        }
        return downloadFile(folder, fileName, url);
    }

    public static int downloadFile(String folder, String fileName, String url) {
        if (url == null || url.length() == 0 || url.equals("null")) {
            return RESULT_NO_CONTENT;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 30 s to connect and 120 s without data while reading.
            // Hitting either throws a subclass of IOException and so returns RESULT_RETRY.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code >= 500 ? RESULT_RETRY : RESULT_FAILED;
            }
            // The mkdirs result is ignored; a folder that can't be written shows up as an
            // IOException from FileOutputStream.
            new File(folder).mkdirs();
            File part = new File(folder, fileName + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            File target = new File(folder, fileName);
            // File.renameTo does not replace an existing target on every platform, so the old copy
            // is deleted first.
            target.delete();
            // A failed rename leaves the .part file in place and reports a retry.
            return part.renameTo(target) ? RESULT_OK : RESULT_RETRY;
        } catch (MalformedURLException e) {
            return RESULT_FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_RETRY;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
