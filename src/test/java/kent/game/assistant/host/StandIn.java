package kent.game.assistant.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A stand-in program of stubs/ run with python3, its output lines gathered as they come.
 */
class StandIn {

    final Process mProcess;
    private final List<String> mOutput = new CopyOnWriteArrayList<>();

    StandIn(String... command) {
        try {
            mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    onLine(line);
                    mOutput.add(line);
                }
            } catch (IOException e) {
                // ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void onLine(String line) {
    }

    /**
     * Idles (Host.idle) until a line holds text, at most ms; returns whether one did.
     */
    public boolean waitFor(String text, long ms) {
        return Host.idleUntil(() -> mOutput.stream().anyMatch(line -> line.contains(text)), ms);
    }

    public List<String> output() {
        return mOutput;
    }

    /**
     * Kills the program and the programs it started, and waits (at most 5 s each) until they end.
     */
    public void close() {
        List<ProcessHandle> all = mProcess.descendants().collect(Collectors.toList());
        all.add(mProcess.toHandle());
        all.forEach(ProcessHandle::destroyForcibly);
        all.forEach(process -> process.onExit().completeOnTimeout(process, 5, TimeUnit.SECONDS).join());
    }
}
