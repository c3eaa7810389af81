/*
 * Gives test classes the base URL of a local HTTP server. It reuses the URL in the amreader.server
 * system property, or else launches the Python server script on a free port with a new temporary
 * state folder. The property is set after launch, so every later call in the same JVM returns that
 * same URL. The method is synchronized, so two callers cannot both launch a process.
 */
package com.garrotor.amreader;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Starts the stand-in server (stubs/server) once per test JVM and points AppConfig at it. */
public final class StandInServer {
    private StandInServer() {
    }

    public static String url() {
        return url(null);
    }

    /** The server serving the sample data, or the given data folder when this JVM starts it. */
    public static synchronized String url(File data) {
        // Once the property is set, a data folder passed here is ignored, even if it differs from
        // the one the server was started with.
        String url = System.getProperty("amreader.server");
        if (url != null) {
            return url;
        }
        try {
            int port;
            // Port 0 makes the operating system pick a free port; the socket is closed again
            // before the script binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File state = java.nio.file.Files.createTempDirectory("amreader-server").toFile();
            Process process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                    "--state", state.getPath(), "--data", data == null ? "stubs/server/data" : data.getPath()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            url = "http://127.0.0.1:" + port;
            // Polls up to 100 times and sleeps 100 ms only after a failed connection, so the wait
            // is about 10 s. The URL is recorded and returned after the loop even if no 200 ever
            // came back.
            for (int i = 0; i < 100; i++) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + "/amm/v1/issues").openConnection();
                    if (connection.getResponseCode() == 200) {
                        break;
                    }
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            System.setProperty("amreader.server", url);
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }
}
