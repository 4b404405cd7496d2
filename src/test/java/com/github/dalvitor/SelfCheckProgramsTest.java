package com.github.dalvitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The programs with a main print PASS (jobs 24); a failing one exits, which fails the run too. */
class SelfCheckProgramsTest {

    static String run(Consumer<String[]> main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.accept(new String[0]);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void selfCheckPasses() {
        assertTrue(run(com.github.dalvitor.solver.SelfCheck::main).contains("[SelfCheck] PASS"));
    }

    @Test
    void floatingPanelCheckPasses() {
        assertTrue(run(com.github.dalvitor.client.FloatingPanelCheck::main).contains("[FloatingPanelCheck] PASS"));
    }
}
