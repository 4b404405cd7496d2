package com.github.dalvitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Job 24 and 25: the programs with a main; a failing check exits, which fails the run too. */
class SelfCheckProgramsTest {

    static String run(Consumer<String[]> main, String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.accept(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void checksPrintPass() {
        assertTrue(run(com.github.dalvitor.solver.SelfCheck::main).contains("[SelfCheck] PASS"));
        assertTrue(run(com.github.dalvitor.client.FloatingPanelCheck::main).contains("[FloatingPanelCheck] PASS"));
        assertTrue(run(com.github.dalvitor.client.ContinuousCheck::main).contains("[ContinuousCheck] PASS"));
        assertTrue(run(com.github.dalvitor.client.ModeColorCheck::main).contains("[ModeColorCheck] PASS"));
        assertTrue(run(com.github.dalvitor.client.IndependenceCheck::main).contains("[IndependenceCheck] PASS"));
    }

    @Test
    void benchmarkReportsEveryMode() {
        String out = run(com.github.dalvitor.solver.SolverBenchmark::main, "2", "1", "0");
        for (String mode : new String[]{"FLASH", "PRO", "MAX", "ULTRA"}) {
            assertTrue(out.matches("(?s).*\n" + mode + " +2/2 +100\\.0%.*"), () -> mode + " missing in:\n" + out);
        }
    }
}
