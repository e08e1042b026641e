/*
 * Starts OnionPeer in its own JVM on the port from nordaVex.socksPort, queues each line it prints
 * from a daemon reader thread, and lets tests wait for a line; close() ends the process. Lines
 * skipped by await are consumed, so expected lines must be awaited in print order.
 */
package im.ricochet.androidod;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs stubs/OnionPeer.java on the SOCKS port that NordaVex is set to, and reads what it prints. */
final class StandIn implements AutoCloseable {
    static final String ADDRESS = "abcdefghijklmnop";

    private final Process process;
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    StandIn() throws Exception {
        // The java launcher runs the source file directly, resolving the path from the working
        // directory; merging stderr puts errors in the queue too.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OnionPeer.java",
                System.getProperty("nordaVex.socksPort"), ADDRESS, "Bedside lamp", "87")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    printed.add(line);
                }
            } catch (IOException e) {
                // the stand-in ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server socket is bound, so the port is listening once the constructor
        // returns.
        await("SOCKS5 port");
    }

    /** Waits for the stand-in to print a line that starts with prefix. */
    void await(String prefix) throws InterruptedException {
        // The 30 s limit applies per line, not in total, so a steady stream of other lines can
        // make the wait longer.
        for (String line = printed.poll(30, TimeUnit.SECONDS); line != null; line = printed.poll(30, TimeUnit.SECONDS)) {
            if (line.startsWith(prefix)) {
                return;
            }
        }
        fail("the stand-in did not print " + prefix);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for the exit frees the port before another StandIn or testNet uses it.
        process.waitFor();
    }
}
