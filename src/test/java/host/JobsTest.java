/*
 * Drives the mod's jobs end to end: each test plays a script of chat commands, key presses, mouse
 * events and host lines such as tick, put and restart through HostRun, then searches the printed
 * transcript or the config files written to the game folder. Tests that reuse one game folder
 * across several play calls see the config and saved state the earlier call left, which is how
 * restarts, persisted settings and non-operator refusals are checked. Every check matches text, so
 * each depends on exact message wording.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.config.SolveMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** One test a job of the mod (../shared/jobs.md), each played through the host example as a player plays it. */
class JobsTest {

    /**
     * The caller grants itself the gate research, and most scripts start with it because solving
     * is locked until then.
     */
    private static final String GRANT = "/dalvitor research grant";
    private static final String COMPLETE = "[chat] Research note complete!";

    private static void assertHas(String transcript, String expected) {
        assertTrue(transcript.contains(expected), () -> "expected \"" + expected + "\" in:\n" + transcript);
    }

    private static void assertLacks(String transcript, String unexpected) {
        assertFalse(transcript.contains(unexpected), () -> "did not expect \"" + unexpected + "\" in:\n" + transcript);
    }

    private static int count(String transcript, String part) {
        // The -1 limit keeps trailing empty pieces, and Pattern.quote makes the brackets literal;
        // for "a[chat]b[chat]" the pieces are a, b and an empty one, so the count is 2, where the
        // default limit would drop the last piece and give 1.
        return transcript.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** What was printed after the first occurrence of a line. */
    private static String after(String transcript, String line) {
        int i = transcript.indexOf(line);
        assertTrue(i >= 0, () -> "no \"" + line + "\" in:\n" + transcript);
        // Only the first occurrence counts, so callers pick a line that is unique or add text such
        // as a trailing newline to set it apart.
        return transcript.substring(i + line.length());
    }

    /**
     * Writes operator level 0 into the same game folder, so the next run keeps the earlier config
     * and stats but fails every OP2 requirement.
     */
    private static Path nonOpWorld(Path game) { return HostRun.worldWith(game, "\"op\": 2", "\"op\": 0"); }

    /** Job 1: the four key mappings, the config template written on first run, the version from its properties. */
    @Test
    void modStartRegistersKeysWritesTemplateAndVersion() {
        Path game = HostRun.newGameDir();
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor debug version");
        for (String key : new String[]{"solve = V", "preview = G", "trace = T", "hexlabel = H"}) assertHas(t, "[keys] key.dalvitor." + key);
        // The template is there after one run even though the script never touches the config.
        assertTrue(Files.isRegularFile(game.resolve("config/dalvitor.json")));
        assertHas(t, "[chat] Version 1.2.0");
    }

    /** Job 1: the server config is config/dalvitor.json in the game folder; out-of-range values are clamped. */
    @Test
    void startReadsConfigDalvitorJson() throws IOException {
        Path game = HostRun.newGameDir();
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dalvitor.json"), "{\"serverMode\": \"max\", \"budget\": {\"flashMs\": -5}}");
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor debug show-config");
        assertHas(t, "\"serverMode\": \"max\"");
        // The -5 is clamped to 1; the trailing comma in the expected text keeps a value such as 10
        // from matching.
        assertHas(t, "\"flashMs\": 1,");
    }

    /** Job 2: /dalvitor solves the note on the table and places it through the table until it is complete. */
    @Test
    void commandSolvesAndPlacesTheNote() {
        // Every aspect the player holds keeps points after the solve, so the same note meets the same knowledge again.
        Path game = HostRun.newGameDir();
        // Grant, put a note, solve, let 40 ticks place it, solve again to hit the already-complete
        // refusal, then put the same note back and solve a third time to see the reuse message.
        String t = HostRun.play(game, HostRun.worldWith(game, "\"lux\": 1", "\"lux\": 9"),
                GRANT, "put 1", "/dalvitor", "tick 40", "/dalvitor", "put 1", "/dalvitor");
        assertHas(t, "[chat] Solving note thaumcraft:gol.. in ");
        assertHas(t, "[chat] Solved in ");
        assertHas(t, "[chat] Cost: ");
        assertHas(t, COMPLETE);
        assertHas(after(t, COMPLETE), "[chat] This research note is already complete.");
        // Searching from the last put checks the reuse message only for the third solve.
        assertHas(t.substring(t.lastIndexOf("> put 1")), "[chat] Same note as before: reusing the ");
    }

    /** Job 2: the refusals, each with its message. */
    @Test
    void commandRefusals() {
        // The first solve runs before the grant; with no tick between the last two solves, the
        // second arrives while the first is still running.
        String t = HostRun.play("/dalvitor", GRANT, "put 9", "/dalvitor", "close", "/dalvitor", "open table", "put 0",
                "/dalvitor", "/dalvitor");
        assertHas(t, "[chat] Auto-solving is locked. Missing research: DALVITOR_AUTOMATIC_RESEARCH");
        assertHas(t, "[chat] There is no research note in the table.");
        assertHas(t, "[chat] Open a research table first.");
        assertHas(t, "[chat] A solve is already running, please wait.");
    }

    /** Job 2: too few aspect points: the shortage is listed and the advice card comes up. */
    @Test
    void insufficientAspectsListShortage() throws IOException {
        Path game = HostRun.newGameDir();
        Path world = HostRun.worldWith(game, "\"aer\": 12, \"aqua\": 12, \"ignis\": 12, \"ordo\": 12, \"perditio\": 12, \"terra\": 12",
                "\"aer\": 1, \"aqua\": 1, \"ignis\": 1, \"ordo\": 1, \"perditio\": 1, \"terra\": 1");
        // The drag moves the pointer 100 right and 100 down from the press, and the saved client
        // config, in its indented layout, must then hold the panel's x as 108.
        String t = HostRun.play(game, world, GRANT, "/dalvitor", "tick 20", "press 60 40", "drag 160 140", "release 160 140");
        assertHas(t, "[chat] Not enough aspects: ");
        assertHas(Files.readString(game.resolve("config/dalvitor-client.json")), "\"advicePanel\": {\n    \"x\": 108");
    }

    /** Jobs 3 and 4: the server mode and goal are switched and saved to the config; OP2 only. */
    @Test
    void modeAndGoalSwitchedAndSaved() throws IOException {
        Path game = HostRun.newGameDir();
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor mode ultra", "/dalvitor goal connectivity");
        assertHas(t, "[chat] Solve mode set to ultra");
        assertHas(t, "[chat] Solve goal set to connectivity");
        String config = Files.readString(game.resolve("config/dalvitor.json"));
        assertHas(config, "\"serverMode\": \"ultra\"");
        assertHas(config, "\"serverGoal\": \"connectivity\"");
        // The second play reuses the folder, so the unchanged config checked below shows neither
        // refused command wrote anything.
        String nonOp = HostRun.play(game, nonOpWorld(game), "/dalvitor mode flash", "/dalvitor goal economy");
        // Counting 2 makes sure both commands were refused, not just one.
        assertEquals(2, count(nonOp, "[chat] Unknown or incomplete command"), nonOp);
        assertEquals(config, Files.readString(game.resolve("config/dalvitor.json")));
    }

    /** Job 5: stats and history, kept across a server stop and start; reset needs OP2. */
    @Test
    void statsKeptAcrossRestartAndReset() {
        Path game = HostRun.newGameDir();
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor stats", GRANT, "/dalvitor", "tick 40", "restart",
                "/dalvitor stats history", "/dalvitor stats reset", "/dalvitor stats");
        assertHas(t, "[chat] Solves: 0, succeeded: 0 (0.0%)");
        // Everything after the restart line was printed by the restarted host, so the one solve in
        // history came back from saved state.
        String restarted = after(t, "> restart");
        assertHas(restarted, "[chat] Last 1 solves:");
        assertHas(restarted, "[chat] Alex · thaumcraft:alchemy · pro/balanced ✔");
        assertHas(restarted, "[chat] Solve stats reset.");
        // The newline picks the bare stats command, since the prefix alone would first match the
        // history line.
        assertHas(after(restarted, "> /dalvitor stats\n"), "[chat] Solves: 0,");
        assertHas(HostRun.play(game, nonOpWorld(game), "/dalvitor stats reset"), "[chat] Unknown or incomplete command");
    }

    /** Job 6: the gate research granted to and revoked from a player, the status; OP2 only. */
    @Test
    void researchGrantRevokeStatus() {
        Path game = HostRun.newGameDir();
        // Revoke without a name acts on the caller, who the assertions below show is Alex; Bob is
        // not online.
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor research grant Alex", "/dalvitor research status",
                "/dalvitor research revoke", "/dalvitor research revoke Bob");
        assertHas(t, "[chat] Research granted to Alex: DALVITOR_AUTOMATIC_RESEARCH");
        // Nothing follows Missing but the line end, so the caller lacks no required research.
        assertHas(t, "[chat] Required (any of): DALVITOR_AUTOMATIC_RESEARCH · Done: DALVITOR_AUTOMATIC_RESEARCH · Missing: \n");
        assertHas(t, "[chat] Research revoked from Alex: DALVITOR_AUTOMATIC_RESEARCH");
        assertHas(t, "[chat] No online player named Bob.");
        assertHas(HostRun.play(game, nonOpWorld(game), GRANT), "[chat] Unknown or incomplete command");
    }

    /** Job 7: whether the caller passes the gate, and what is missing. */
    @Test
    void gateReportsLockedThenUnlocked() {
        String t = HostRun.play("/dalvitor gate", GRANT, "/dalvitor gate");
        assertHas(t, "[chat] Auto-solving is locked. Missing research: DALVITOR_AUTOMATIC_RESEARCH");
        assertHas(t, "[chat] Auto-solving is unlocked (research: DALVITOR_AUTOMATIC_RESEARCH).");
    }

    /** Job 8: the debug subcommands; all but status and version need OP2. */
    @Test
    void debugSubcommands() {
        Path game = HostRun.newGameDir();
        String t = HostRun.play(game, HostRun.WORLD, "/dalvitor debug status", "/dalvitor debug clear-cache",
                "/dalvitor debug reload-config");
        assertHas(t, "[chat] Queued solves: 0, running jobs: 0, cached results: 0");
        assertHas(t, "[chat] Solve cache cleared.");
        assertHas(t, "[chat] Config reloaded.");
        // Version is open to everyone, while show-config is refused without OP2.
        String nonOp = HostRun.play(game, nonOpWorld(game), "/dalvitor debug version", "/dalvitor debug show-config");
        assertHas(nonOp, "[chat] Version ");
        assertHas(nonOp, "[chat] Unknown or incomplete command");
    }

    /** Job 9: every note in the table and the hands, one after another, with progress, skips and a summary; stop. */
    @Test
    void batchSolvesTableAndHands() {
        // Between the two batch runs, items prints where every note ended up: table, hands and
        // inventory.
        String t = HostRun.play(GRANT, "put 3", "/dalvitor batch", "tick 60", "items", "put 0", "/dalvitor batch", "/dalvitor batch stop");
        assertHas(t, "[chat] 1 skipped: ");
        // Each note is moved into the slot, and the one it replaces goes back to the player.
        assertHas(t, "[items] table: thaumcraft:infusion (complete); hands: empty, empty; "
                + "inventory: [thaumcraft:warded_glass, thaumcraft:golemancy (complete)]");
        assertHas(t, "[chat] Batch: note 2/2 (1 solved, 0 failed)");
        assertHas(t, "[chat] Batch finished: 2 solved, 0 failed of 2 notes");
        assertHas(after(t, "> /dalvitor batch stop"), "[chat] Batch stopped");
    }

    /** Job 10: continuous mode solves each new note by itself, once; closing the table stops it. */
    @Test
    void continuousSolvesNewNotesUntilTableCloses() {
        String t = HostRun.play(GRANT, "/dalvitor continuous", "tick 40", "put 1", "tick 40", "close", "tick 5");
        assertHas(t, "[chat] Continuous research on");
        // Exactly two finds and two completions show that each note is solved once and not again
        // on later ticks.
        assertEquals(2, count(t, "[chat] Continuous research: new note found"), t);
        assertEquals(2, count(t, COMPLETE), t);
        assertHas(t, "[chat] Continuous research stopped: the research table was closed.");
    }

    /** Job 11: the trace diagnostic report of the last solve. */
    @Test
    void traceInfoReportsLastSolve() {
        String t = HostRun.play("/dalvitor traceinfo", GRANT, "/dalvitor", "tick 40", "/dalvitor traceinfo");
        // Before any solve the report has no trace.
        assertHas(t, "trace = null");
        assertHas(after(t, COMPLETE), "已收到 6 步");
    }

    /** Job 12: V solves with the client's mode and goal; Shift+V toggles continuous mode. */
    @Test
    void solveKeyAndContinuousToggle() {
        // Each Shift+V is followed by one tick; the two presses turn continuous mode on and then
        // off.
        String t = HostRun.play(GRANT, "key V", "tick 40", "key V shift", "tick 1", "key V shift", "tick 1");
        assertHas(t, COMPLETE);
        assertHas(t, "[chat] Continuous research on");
        assertHas(t, "[chat] Continuous research off.");
    }

    /** Job 13: G switches the plan preview between mini and full, once there is a plan. */
    @Test
    void previewToggle() {
        String t = HostRun.play("key G", GRANT, "key V", "tick 40", "key G", "key G");
        // The newline ties the refusal directly to the first G, pressed before any solve.
        assertHas(t, "> key G\n[chat] No solve plan to preview yet.");
        assertHas(t, "[chat] Preview: full board");
        assertHas(t, "[chat] Preview: summary panel");
    }

    /** Job 14: T and Shift+T step the trace replay; its control bar answers the mouse. */
    @Test
    void traceReplaySteps() {
        String t = HostRun.play("key T", GRANT, "key V", "tick 40", "key T", "/dalvitor traceinfo", "key T shift",
                "/dalvitor traceinfo", "press 563 301", "release 563 301", "/dalvitor traceinfo");
        assertHas(t, "> key T\n[chat] No solve trace to replay yet.");
        // The first key T is followed by a chat line, so this joined pattern only matches the
        // later T, pressed after the solve.
        assertHas(after(t, "> key T\n> /dalvitor traceinfo"), "游标 2 ");
        assertHas(after(t, "> key T shift"), "游标 1 ");
        // Clicking the control bar at 563, 301 brings the report back to 游标 2, as after the first
        // replay step.
        assertHas(after(t, "> release 563 301"), "游标 2 ");
    }

    /** Job 15: H and Shift+H switch the trace visuals and the hex labels. */
    @Test
    void traceVisualToggles() {
        // The first H turns trace visuals off and the last turns them on again; Shift+H between
        // them changes only the hex labels.
        String t = HostRun.play("key H", "key H shift", "key H");
        assertHas(t, "[chat] Trace visuals off.");
        assertHas(t, "[chat] Hex labels on.");
        assertHas(t, "[chat] Trace visuals on.");
    }

    /** Job 16: the mode button shows once the gate is unlocked; dragging it saves its place; a click opens the picker. */
    @Test
    void modeButtonAppearsWithGateAndDrags() throws IOException {
        Path game = HostRun.newGameDir();
        String t = HostRun.play(game, HostRun.WORLD, "press 412 97", "release 412 97", GRANT, "tick 41",
                "press 412 97", "drag 380 97", "drag 350 97", "release 350 97", "press 350 97", "release 350 97");
        // Before the grant the button is not there, so the first click must not open the picker.
        assertLacks(after(t, "> release 412 97"), "[screen] ModeSelectScreen\n> /dalvitor research grant");
        assertHas(after(t, "> press 350 97\n> release 350 97"), "[screen] ModeSelectScreen");
        // After the drag ends at 350, a click there opens the picker, and the client config keeps
        // the moved offset.
        assertHas(Files.readString(game.resolve("config/dalvitor-client.json")), "\"offX\": 30");
    }

    /** Job 17: a mode picked in the picker is the mode of the next V, also after a restart. */
    @Test
    void pickedModeSurvivesRestart() {
        // The choice clicked at 320, 262 must come back as MAX after the restart, on the next V.
        String t = HostRun.play(GRANT, "tick 41", "press 412 97", "release 412 97", "press 320 262", "restart", "key V", "tick 2");
        assertHas(t, "[screen] ModeSelectScreen");
        assertHas(after(t, "> restart"), " in " + SolveMode.MAX.shortName() + " mode");
    }

    /** Job 19: success and failure toasts, in chat and on the action bar. */
    @Test
    void toasts() {
        // The first solve succeeds; after put 3, the second fails, which gives both toasts.
        String t = HostRun.play(GRANT, "/dalvitor", "tick 40", "put 3", "/dalvitor", "tick 20");
        // §7, §r and §c are Minecraft formatting codes, so these checks include the colour markup
        // of the chat toast.
        assertHas(t, "DalviTor§7] §rSolved in ");
        assertHas(t, "[action bar] Note complete");
        assertHas(t, "§cSolve failed: No workable plan for this note.");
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
        assertHas(t, "[creative] dalvitor:research \"Research Index\" (icon item.minecraft.book): 4 items");
        assertHas(t, "[creative]   Thaumcraft: Golemancy");
    }

    /** Job 22: logging out drops the player's server state, so continuous mode is off when they come back. */
    @Test
    void logoutDropsPlayerState() {
        // Two on messages show the second command found continuous mode off, because the logout
        // dropped the state.
        String t = HostRun.play(GRANT, "/dalvitor continuous", "logout", "login", "/dalvitor continuous");
        assertEquals(2, count(t, "[chat] Continuous research on"), t);
    }
}
