/*
 * Runs JobExecutor for a ServerPlayer whose menu is a research table holding a three-hex note,
 * with the player's points kept in KnowledgeSavedData under a temporary game folder. Each test
 * sets the points, enqueues steps and ticks the executor for as long as three steps take in the
 * current mode. It then reads the note back with NoteReader and checks the points left. Together
 * the tests show when a PLACE that fails gets the COMBINE of its aspect put in front of it, and
 * when it does not.
 */
package com.github.dalvitor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.config.Tc4Config;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.content.TCItems;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

/**
 * The executor's retry: a PLACE that fails for want of the aspect gets the aspect's COMBINE chain in front of it.
 * The note is three hexes, anchors aer and ordo with one empty hex between them that motus (aer + ordo) joins.
 */
class JobExecutorTest {
    /**
     * Places motus on the empty hex between the anchors, at q = 1, r = 0.
     */
    private static final ResearchSolver.Step PLACE_MOTUS = new ResearchSolver.Step(ResearchSolver.Type.PLACE, "motus", "", 1, 0);

    @TempDir
    Path game;
    private String oldGameDir;
    private ServerPlayer player;
    private ResearchTableBlockEntity table;
    private final JobExecutor executor = new JobExecutor();

    @BeforeEach
    void playerAtATable() {
        oldGameDir = System.getProperty("game.dir");
        System.setProperty("game.dir", game.toString());
        player = new ServerPlayer(new MinecraftServer(), new GameProfile(UUID.randomUUID(), "Alex"), 0);
        table = new ResearchTableBlockEntity();
        player.f_36096_ = new ResearchTableMenu(table);
        ResearchNote note = new ResearchNote("test:note", Map.of(new ResearchHex(0, 0), new ResearchNote.Cell("aer", true),
                new ResearchHex(1, 0), new ResearchNote.Cell(null, false), new ResearchHex(2, 0), new ResearchNote.Cell("ordo", true)));
        ItemStack stack = new ItemStack(TCItems.RESEARCH_NOTES.get());
        stack.setTag(ResearchNoteNbt.write(note));
        // The note is written into the tag of a research notes item in NOTE_SLOT, where run later
        // reads it back with NoteReader.
        table.items.setStackInSlot(ResearchTableBlockEntity.NOTE_SLOT, stack);
    }

    @AfterEach
    void restoreGameDir() {
        if (oldGameDir == null) System.clearProperty("game.dir");
        else System.setProperty("game.dir", oldGameDir);
    }

    private KnowledgeSavedData data() {
        return KnowledgeSavedData.get(player.m_20194_());
    }

    /**
     * Gives one point to each tag, so a step that uses a point brings that tag to zero.
     */
    private void holds(String... tags) {
        data().update(player.m_20148_(), k -> k, k -> {
            for (String t : tags) k.addPoints(t, 1);
            return null;
        });
    }

    private long points(String tag) {
        return data().snapshot(player.m_20148_()).orElseThrow().pool(TCAspects.catalog().require(tag));
    }

    /** Runs the steps as the server does, a tick at a time, for as many ticks as three steps take; true if the note is then complete. */
    private boolean run(ResearchSolver.Step... steps) {
        executor.enqueue(player, table, List.of(steps));
        // Three steps cover the failed PLACE, the COMBINE of motus and the retried PLACE. With a
        // cooldown of c ticks that is 3 × (c + 1) ticks.
        for (int t = 0; t < 3 * (DalviTorResearch.mode().tickCooldown() + 1); t++) executor.tick();
        // This is asserted first, so that a job still running is reported as such and not as an
        // incomplete note.
        assertFalse(executor.isRunning(player.m_20148_()), "the job is still running");
        return NoteReader.readFrom(table, TCAspects.catalog()).orElseThrow().complete();
    }

    @Test
    void placeOfAnAspectHeldAtZeroCombinesItFirst() {
        holds("aer", "ordo");
        assertTrue(run(PLACE_MOTUS));
        // All three end at zero: aer and ordo went into the combine, and the motus it made went
        // onto the note.
        assertEquals(List.of(0L, 0L, 0L), List.of(points("aer"), points("ordo"), points("motus")));
    }

    @Test
    void jobFailsWhenRetriesAreUsedUpOrTheComponentsAreMissing() {
        Tc4Config.Execution execution = Tc4Config.get().execution;
        int retries = execution.maxRetriesPerStep;
        holds("aer", "ordo");
        // The config is shared, so the finally puts the retry limit back even when the assertion
        // fails. With no retries the PLACE simply fails, and the aer point is left unspent.
        execution.maxRetriesPerStep = 0;
        try {
            assertFalse(run(PLACE_MOTUS));
        } finally {
            execution.maxRetriesPerStep = retries;
        }
        assertEquals(1L, points("aer"));

        // Taking the aer point away leaves only ordo. Motus then cannot be combined whatever the
        // retries, and the ordo point stays unspent.
        data().update(player.m_20148_(), k -> k, k -> {
            k.addPoints("aer", -1);
            return null;
        });
        assertFalse(run(PLACE_MOTUS));
        assertEquals(1L, points("ordo"));
    }

    /** A PLACE that fails while the aspect is held (here on an anchor) is not for want of it: nothing is combined. */
    @Test
    void placeThatFailsWithTheAspectHeldIsNotRetried() {
        holds("aer", "ordo", "motus");
        // q = 0, r = 0 is the aer anchor, so the PLACE fails with motus held. All three counts
        // stay at one.
        assertFalse(run(new ResearchSolver.Step(ResearchSolver.Type.PLACE, "motus", "", 0, 0)));
        assertEquals(List.of(1L, 1L, 1L), List.of(points("aer"), points("ordo"), points("motus")));
    }
}
