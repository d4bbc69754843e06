/*
 * Starts the server program as a child JVM with this JVM's java binary and class path. It waits
 * until the child prints a line containing listening, then a daemon thread copies each later line
 * to stdout and into lines. Tests read lines to see what the server received. restart replaces the
 * process, and a shutdown hook destroys each started process when the JVM exits.
 */
package com.jallatix.android;

import com.jallatix.android.server.AppServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs the server replacement (stubs/server) as its own process, as the phone's server would be. */
final class ServerProcess {

    /** What the server printed, one line each. */
    static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private static Process process;

    static synchronized void start() throws Exception {
        // start is a no-op while the process lives, so each test class can call it.
        if (process != null && process.isAlive()) {
            return;
        }
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), AppServer.class.getName())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Lines before the ready line are echoed but not stored. A null line means the stream
        // ended first, so the child exited without becoming ready.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("the server replacement did not start");
        }
        System.out.println(line);
        // The reader keeps draining output after start returns, and ends when the process's stream
        // closes, for example on restart. As a daemon it does not keep the JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (String next; (next = out.readLine()) != null; ) {
                    System.out.println(next);
                    lines.add(next);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A new server, which has forgotten every user. */
    static synchronized void restart() throws Exception {
        process.destroy();
        // Waiting for the old process to exit keeps the two from running at once before start
        // launches the new one.
        process.waitFor();
        start();
    }
}
