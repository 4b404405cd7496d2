package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.config.SolveMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, each played through the host example as a player plays it. */
class JobsTest {

    private static void assertHas(String transcript, String expected) {
        assertTrue(transcript.contains(expected), () -> "expected \"" + expected + "\" in:\n" + transcript);
    }

    /** Job 1: the server config is config/dalvitor.json in the game folder. */
    @Test
    void startReadsConfigDalvitorJson() throws IOException {
        Path game = HostRun.newGameDir();
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dalvitor.json"), "{\"serverMode\": \"max\"}");
        assertHas(HostRun.play(game, "/dalvitor debug show-config"), "\"serverMode\": \"max\"");
    }

    /** Job 17: a mode picked in the picker is the mode of the next V, also after a restart. */
    @Test
    void pickedModeSurvivesRestart() {
        String t = HostRun.play("/dalvitor research grant", "tick 41", "press 412 97", "release 412 97",
                "press 320 262", "restart", "key V", "tick 2");
        assertHas(t, "[screen] ModeSelectScreen");
        assertHas(t.substring(t.indexOf("> restart")), " in " + SolveMode.MAX.shortName() + " mode");
    }

    /** Job 20: a click on a locked research opens its prerequisites; a click on one of them jumps back to the book. */
    @Test
    void lockedResearchOpensPrerequisitesAndJumps() {
        String t = HostRun.play("open book", "press 299 123", "press 320 98");
        assertHas(t, "> press 299 123\n[screen] PrereqInfoScreen");
        assertHas(t, "> press 320 98\n[screen] ResearchBrowserScreen");
    }

    /** Job 21: the research index tab lists one book per research, named after it. */
    @Test
    void creativeTabListsResearch() {
        String t = HostRun.play("open creative");
        assertHas(t, "[creative] dalvitor:research \"Research Index\": 4 items");
        assertHas(t, "[creative]   Thaumcraft: Golemancy");
    }
}
