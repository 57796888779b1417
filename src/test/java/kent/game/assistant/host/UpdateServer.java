package kent.game.assistant.host;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Serves a copy of the update-server stand-in (stubs/update-server) on localhost:8765 with
 * python3 -m http.server, its update.json changed as a test or the start asks.
 */
public class UpdateServer {

    public static final int PORT = 8765;
    private final Process mProcess;

    private UpdateServer(Process process) {
        mProcess = process;
    }

    /**
     * replacements: pairs of text to find in update.json and text to put in its place.
     */
    public static UpdateServer start(String... replacements) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("update-server");
        for (File file : new File("stubs/update-server").listFiles()) {
            Files.copy(file.toPath(), dir.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path json = dir.resolve("update.json");
        String text = new String(Files.readAllBytes(json), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(json, text.getBytes("UTF-8"));
        Process process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT),
                "--bind", "127.0.0.1", "--directory", dir.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return new UpdateServer(process);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IOException("the update server did not start");
    }

    public void stop() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor();
    }
}
