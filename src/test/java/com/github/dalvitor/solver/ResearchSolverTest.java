/*
 * Runs ResearchSolver on notes built by Boards. It checks the failure codes and preflight reasons
 * for notes the solver cannot or need not solve, and the shortage it names when points run out. It
 * also checks how CostAnalyzer draws held points, and that every mode with every goal yields steps
 * that complete the note. The last test goes through the table itself: NoteReader reads the note,
 * the solver plans, and each step is done in order with ResearchTableBlockEntity.act. The helpers
 * assert that a failure carries no steps, and write PLACE steps onto a note so its completeness
 * can be read.
 */
package com.github.dalvitor.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.service.NoteReader;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import tc4revival.aspect.Aspect;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableBlockEntity.Action;
import tc4revival.content.TCItems;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

/** What ResearchSolver.solve makes of a note: the failures and refusals a note can produce, and plans that join its anchors. */
class ResearchSolverTest {
    /** Three anchors on a board of radius 3. */
    private static final Object[] MODERATE = {0, -3, "aer", -3, 3, "terra", 3, 0, "aqua"};
    /** Two anchors on a board of radius 2, apart by three empty hexes. */
    private static final Object[] MODERATE_2 = {0, -2, "aer", 0, 2, "terra"};

    /**
     * Fixes the catalog and the default goal, so that tests vary only the note, the knowledge and
     * the mode.
     */
    private static ResearchSolver.Result solve(ResearchNote note, PlayerKnowledge k, SolveMode mode) {
        return ResearchSolver.solve(note, TCAspects.catalog(), k, mode, SolveGoal.DEFAULT);
    }

    private static void assertFails(SolveFailure.Code code, ResearchSolver.Result r) {
        assertFalse(r.success(), () -> "solved: " + r.steps());
        assertEquals(code, r.failure().code(), () -> r.failure().describe());
        // A failure must come with no steps, so nothing partial can be carried out.
        assertTrue(r.steps().isEmpty());
    }

    /** The note with the PLACE steps written on it, each on a hex of the note that was empty. */
    private static ResearchNote placed(ResearchNote note, List<ResearchSolver.Step> steps) {
        for (ResearchSolver.Step s : steps) {
            // COMBINE steps touch no hex, so only PLACE steps are written.
            if (s.type() != ResearchSolver.Type.PLACE) continue;
            ResearchHex h = new ResearchHex(s.q(), s.r());
            ResearchNote.Cell cell = note.grid().get(h);
            // A PLACE on a hex missing from the grid or already taken fails here, and not later as
            // an incomplete note.
            assertTrue(cell != null && !cell.occupied(), () -> "placed on a hole or a taken hex: " + s);
            note = note.with(h, new ResearchNote.Cell(s.a(), false));
        }
        return note;
    }

    /** MAX is the mode that names this failure; see the report for what the other modes say. */
    @Test
    void anchorWithAnUnknownAspectIsReported() {
        ResearchSolver.Result r = solve(Boards.note(2, 0, -2, "aer", 0, 2, "nonexistens"), Boards.rich(), SolveMode.MAX);
        assertFails(SolveFailure.Code.ANCHOR_ASPECT_UNKNOWN, r);
        // The detail names the hex of the unknown anchor, here q = 0, r = 2.
        assertTrue(r.failure().detail().contains("q=0, r=2"), r.failure().detail());
    }

    @Test
    void notesWithNothingToJoinAreRefused() {
        // A single anchor has nothing to join.
        assertFails(SolveFailure.Code.ANCHORS_INSUFFICIENT, solve(Boards.note(2, 0, 0, "aer"), Boards.rich(), SolveMode.PRO));
        // lux is made of aer, so the two anchors are joined already.
        assertFails(SolveFailure.Code.ALREADY_CONNECTED, solve(Boards.note(2, 0, 0, "aer", 1, 0, "lux"), Boards.rich(), SolveMode.PRO));
    }

    @Test
    void anchorsCutApartByHolesAreRefusedBeforeAnySearch() {
        // The row r = 0 is all holes, and a hex's neighbours lie on its own row or the rows next to it.
        ResearchNote cut = Boards.note(2, 0, -2, "aer", 0, 2, "terra", -2, 0, null, -1, 0, null, 0, 0, null, 1, 0, null, 2, 0, null);
        ResearchSolver.Result r = solve(cut, Boards.rich(), SolveMode.PRO);
        assertFails(SolveFailure.Code.NO_FEASIBLE_PLAN, r);
        // Only the one reason is given, and the failure is NO_FEASIBLE_PLAN and not a search
        // failure.
        assertEquals(List.of("dalvitor.preflight.span_too_wide"), r.preflight().reasons());
    }

    /** The cheapest route is aer, motus, ordo, vitreus, terra: three ordo (motus and vitreus need one each), one held. */
    @Test
    void tooFewAspectPointsGiveInsufficientAspectsWithTheShortage() {
        PlayerKnowledge k = new PlayerKnowledge();
        List.of("aer", "ordo", "terra").forEach(tag -> k.addPoints(tag, 1));
        ResearchSolver.Result r = solve(Boards.note(2, 0, -1, "aer", 0, 2, "terra"), k, SolveMode.PRO);
        assertFails(SolveFailure.Code.INSUFFICIENT_ASPECTS, r);
        // Three ordo are needed and one is held, so the detail is the shortage of two.
        assertEquals("ordo x2", r.failure().detail());
    }

    /** The one aer point goes into the motus combined of aer and ordo, so the aer placed beside it is short. */
    @Test
    void costBillDrawsEachPointOfStockOnce() {
        PlayerKnowledge k = new PlayerKnowledge();
        List.of("aer", "ordo").forEach(tag -> k.addPoints(tag, 1));
        // Only the costs of the context are used; the note is just a board to build them on.
        AspectCosts costs = Boards.context(Boards.note(2, MODERATE_2), k).costs();
        // Kept in insertion order, so motus is billed first and takes the one aer point before the
        // placed aer asks for it.
        Map<String, Integer> need = new LinkedHashMap<>();
        need.put("motus", 1);
        need.put("aer", 1);
        CostAnalyzer.Bill bill = CostAnalyzer.of(need, costs.catalog(), costs.knowledge(), 1, 2);
        assertEquals(new CostAnalyzer.AspectCost("aer", 1, 0, 1), bill.aspects().get(0));
        // The placed aer is then short by one, and nothing else is short.
        assertEquals(Map.of("aer", 1), bill.insufficient());
    }

    /** The note holds a placed motus, which the player has none of but can combine: synthesis is advised. */
    @Test
    void aspectsThatMustBeCombinedAreAdvised() {
        PlayerKnowledge k = new PlayerKnowledge();
        List.of("aer", "ordo", "terra").forEach(tag -> k.addPoints(tag, 1));
        // Motus sits at q = 0, r = 0, between the anchors, as a placed cell and not an anchor.
        ResearchNote note = Boards.note(2, MODERATE_2).with(new ResearchHex(0, 0), new ResearchNote.Cell("motus", false));
        PreFlightCheck.Report r = ResearchSolver.quickScreen(note, TCAspects.catalog(), k);
        assertEquals(PreFlightCheck.Verdict.ADVISED, r.verdict());
        // The verdict is ADVISED and not a refusal, because motus can be made from the aer and
        // ordo held.
        assertEquals(List.of("dalvitor.preflight.needs_synthesis"), r.reasons());
    }

    /**
     * Job 23. The adaptive cascade is switched off so that each mode runs its own search: with it on, every mode
     * first tries FLASH, which solves this note. Each run ends well before its budget (ULTRA within about 200 ms).
     */
    @Test
    void everyModeWithEveryGoalJoinsTheAnchors() {
        ResearchNote note = Boards.note(3, MODERATE);
        Tc4Config.Budget budget = Tc4Config.get().budget;
        boolean adaptive = budget.adaptiveBudget;
        // The config is shared across the JVM, so the finally puts adaptiveBudget back even when
        // an assertion fails.
        budget.adaptiveBudget = false;
        try {
            for (SolveMode mode : SolveMode.values()) {
                for (SolveGoal goal : SolveGoal.values()) {
                    ResearchSolver.Result r = ResearchSolver.solve(note, TCAspects.catalog(), Boards.rich(), mode, goal);
                    assertTrue(r.success(), () -> mode + "/" + goal + ": " + r.failure());
                    // Success is not trusted alone: the PLACE steps are written onto the note,
                    // which must then be complete.
                    assertTrue(placed(note, r.steps()).complete(), () -> mode + "/" + goal + " left the anchors apart: " + r.steps());
                }
            }
        } finally {
            budget.adaptiveBudget = adaptive;
        }
    }

    /**
     * Closes an issue: a note on the table, read by NoteReader, solved, and its steps done through the table in order,
     * is complete. The player holds primal aspects only, so the plan combines before it places.
     */
    @Test
    void stepsDoneThroughTheTableCompleteTheNoteOnIt(@TempDir Path game) {
        String oldGameDir = System.getProperty("game.dir");
        // game.dir points at the temporary folder for the run, and the finally puts it back.
        System.setProperty("game.dir", game.toString());
        try {
            ServerPlayer player = new ServerPlayer(new MinecraftServer(), new GameProfile(UUID.randomUUID(), "Alex"), 0);
            KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
            data.update(player.m_20148_(), k -> k, k -> {
                // Primals only, 20 each, so the compound aspects on the route must be combined
                // before they can be placed.
                TCAspects.catalog().all().stream().filter(Aspect::isPrimal).forEach(a -> k.addPoints(a.tag(), 20));
                return null;
            });
            ResearchTableBlockEntity table = new ResearchTableBlockEntity();
            ItemStack stack = new ItemStack(TCItems.RESEARCH_NOTES.get());
            stack.setTag(ResearchNoteNbt.write(Boards.note(3, MODERATE)));
            table.items.setStackInSlot(ResearchTableBlockEntity.NOTE_SLOT, stack);

            ResearchNote note = NoteReader.readFrom(table, TCAspects.catalog()).orElseThrow();
            // Solved with no mode or goal given, from the note that NoteReader read and the
            // player's knowledge snapshot.
            ResearchSolver.Result r = ResearchSolver.solve(note, TCAspects.catalog(), data.snapshot(player.m_20148_()).orElseThrow());
            assertTrue(r.success(), () -> "not solved: " + r.failure());
            for (ResearchSolver.Step s : r.steps()) {
                // COMBINE passes 0, 0 since it uses no hex; PLACE passes an empty second aspect.
                boolean done = s.type() == ResearchSolver.Type.COMBINE
                        ? table.act(player, Action.COMBINE, 0, 0, s.a(), s.b())
                        : table.act(player, Action.PLACE, s.q(), s.r(), s.a(), "");
                assertTrue(done, () -> "the table refused " + s + " of " + r.steps());
            }
            // The note is read back from the table, so the check is on what the table's actions
            // left on it.
            assertTrue(NoteReader.readFrom(table, TCAspects.catalog()).orElseThrow().complete());
        } finally {
            if (oldGameDir == null) System.clearProperty("game.dir");
            else System.setProperty("game.dir", oldGameDir);
        }
    }
}
