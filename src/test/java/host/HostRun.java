/*
 * Plays a scripted session: each line goes to a HostExample built on a game folder and a world
 * file, and everything the host prints through its PrintStream comes back as one UTF-8 transcript.
 * Tests that need other starting data write an edited world copy into the game folder first.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs typed lines through the host example in a game folder, as its start command does, and keeps what it printed. */
final class HostRun {
    static final Path WORLD = Path.of("example/world.json");

    private HostRun() {}

    static Path newGameDir() {
        try {
            return Files.createTempDirectory("dalvitor-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The example world with one piece of its text replaced, written into the game folder. */
    static Path worldWith(Path gameDir, String from, String to) {
        try {
            String world = Files.readString(WORLD);
            // Failing here stops a test from quietly playing the unedited world once its search
            // text no longer occurs.
            if (!world.contains(from)) throw new IllegalArgumentException("not in the world file: " + from);
            return Files.writeString(gameDir.resolve("world.json"), world.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The transcript of the lines played in a new game folder. */
    static String play(String... lines) { return play(newGameDir(), WORLD, lines); }

    static String play(Path gameDir, Path world, String... lines) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        // The host is closed before the buffer is read, so anything it prints while closing is
        // also in the transcript.
        try (HostExample host = new HostExample(gameDir, world, out)) {
            for (String line : lines) host.accept(line);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
