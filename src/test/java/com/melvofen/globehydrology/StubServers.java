/*
 * Stops and restarts the stub server processes. stop reads the process id in stubs/run/stub.pid,
 * asks that process to end, and waits until it has exited. start runs stubs/start.sh and requires
 * exit code 0. A test must call start again after stop so that later tests find the servers up.
 */
package com.melvofen.globehydrology;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Stops and starts the stub servers that stubs/start.sh started, for tests of a server that is down. */
final class StubServers {

    private StubServers() {
    }

    static void stop() throws Exception {
        long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get("stubs/run/stub.pid")), "UTF-8").trim());
        ProcessHandle process = ProcessHandle.of(pid).orElseThrow(() -> new AssertionError("no stub servers running"));
        process.destroy();
        process.onExit().get();
    }

    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor());
    }
}
