/*
 * Drives Tc4Config against a real config/dalvitor.json in a temporary game folder, which each test
 * points the game.dir system property at and then restores. Tests write JSON, call load or reload,
 * and check the values that come out: clamped values, a template written when the file is missing,
 * and a failed reload that keeps the previous config. Mode and goal are read back through
 * DalviTorResearch, so the tests also show that a load or a successful reload applies them there.
 */
package com.github.dalvitor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.DalviTorResearch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/dalvitor.json in the game folder: loaded with its values kept in range, reloaded only when it reads. */
class Tc4ConfigTest {
    @TempDir
    Path game;
    private String oldGameDir;

    @BeforeEach
    void useTempGameDir() {
        oldGameDir = System.getProperty("game.dir");
        System.setProperty("game.dir", game.toString());
    }

    /** Back to the defaults (config, mode, goal, cache and pool) for the other tests of this JVM. */
    @AfterEach
    void restoreDefaults() throws IOException {
        // The file is deleted before reload so that reload falls back to the defaults. The
        // game.dir property is restored only afterwards, so that reload still looks in the
        // temporary folder.
        Files.deleteIfExists(file());
        Tc4Config.reload();
        if (oldGameDir == null) System.clearProperty("game.dir");
        else System.setProperty("game.dir", oldGameDir);
    }

    private Path file() {
        return game.resolve("config/dalvitor.json");
    }

    private void write(String json) throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), json);
    }

    @Test
    void outOfRangeValuesAreClampedOnLoad() throws IOException {
        // flashMs of -5 is raised to 1. adaptiveScaleMax of 1.0 lies below adaptiveScaleMin of
        // 3.0, so it is lifted to 3.0. The unknown mode turbo gives the default mode id.
        write("{\"budget\": {\"flashMs\": -5, \"adaptiveScaleMin\": 3.0, \"adaptiveScaleMax\": 1.0}, \"serverMode\": \"turbo\"}");
        Tc4Config.load();
        assertEquals(1, Tc4Config.get().budget.flashMs);
        assertEquals(3.0, Tc4Config.get().budget.adaptiveScaleMax);
        assertEquals(SolveMode.DEFAULT.id(), Tc4Config.get().serverMode);

        // The upper bound: 90000 is brought down to 60000.
        write("{\"budget\": {\"flashMs\": 90000}}");
        Tc4Config.load();
        assertEquals(60_000, Tc4Config.get().budget.flashMs);
    }

    @Test
    void missingFileWritesATemplateAndGivesDefaults() throws IOException {
        write("{\"budget\": {\"flashMs\": 5}, \"serverMode\": \"max\"}");
        Tc4Config.load();
        // The first load sets values that differ from the defaults. The second load, with the file
        // gone, must replace them rather than keep them.
        Files.delete(file());

        Tc4Config.load();
        assertTrue(Files.isRegularFile(file()));
        assertEquals(80, Tc4Config.get().budget.flashMs);
        assertEquals(SolveMode.DEFAULT, DalviTorResearch.mode());
    }

    @Test
    void reloadOfABrokenFileFailsAndKeepsThePreviousConfig() throws IOException {
        write("{\"serverMode\": \"max\"}");
        Tc4Config.load();
        Tc4Config before = Tc4Config.get();

        write("{\"serverMode\": ");
        assertFalse(Tc4Config.reload());
        // An empty file fails to reload just as cut-off JSON does.
        write("");
        assertFalse(Tc4Config.reload());
        assertSame(before, Tc4Config.get());
        assertEquals(SolveMode.MAX, DalviTorResearch.mode());
    }

    @Test
    void reloadOfAChangedFileAppliesIt() throws IOException {
        write("{\"serverMode\": \"flash\"}");
        Tc4Config.load();

        write("{\"serverMode\": \"ultra\", \"serverGoal\": \"economy\", \"cache\": {\"entriesPerPlayer\": 3}}");
        assertTrue(Tc4Config.reload());
        assertEquals(SolveMode.ULTRA, DalviTorResearch.mode());
        assertEquals(SolveGoal.ECONOMY, DalviTorResearch.goal());
        assertEquals(3, Tc4Config.get().cacheCapacity());
    }
}
