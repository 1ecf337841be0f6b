/*
 * Starts the app's server stand-in (stubs/server/server.py) on the port of api_base for the tests
 * that talk to it, and stops it again. Surefire runs in app/, so the script is one level up.
 */
package com.seldetor.voice_tool;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class ServerStandIn {

    static final int PORT = 8765;

    private static Process process;

    private ServerStandIn() {
    }

    static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        File script = new File("../stubs/server/server.py");
        if (!script.isFile()) {
            script = new File("stubs/server/server.py");
        }
        process = new ProcessBuilder("python3", script.getPath(), String.valueOf(PORT))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        long end = System.currentTimeMillis() + 15000;
        while (!answers()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                stop();
                throw new IllegalStateException("server stand-in did not start on port " + PORT);
            }
            Thread.sleep(100);
        }
    }

    /** Lets the app's requests in flight (ApiClient's "api-request" threads) end first, so none is cut off mid-reply. */
    static synchronized void stop() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("api-request".equals(thread.getName())) {
                thread.join(20000);
            }
        }
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
        long end = System.currentTimeMillis() + 5000;
        while (answers() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
