/*
 * Runnable checks that pin the answers of ContinuousDecision.shouldStart for fixed inputs without
 * starting Minecraft. Each check builds its own State from a last-handled digest and calls
 * shouldStart with a note digest and three flags. It appends a message when the answer differs.
 * run collects the messages, and main turns a non-empty list into exit status 1.
 */
package com.github.dalvitor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * 连续做题决策的自检。零依赖可运行，和 {@link FloatingPanelCheck} 一个风格 —— 不调起
 * Minecraft 就能验证轮询不会对同一张笔记无限重试。
 *
 * <p>这里把每个判定都锁成可比对的输出，要是日后有人删掉 lastDigest
 * 比对，这里立刻红。
 */
public final class ContinuousCheck {
    private ContinuousCheck() {
    }

    /**
     * Exits with status 1 only when a check failed; otherwise main returns normally.
     */
    public static void main(String[] args) {
        List<String> failures = run();
        if (failures.isEmpty()) {
            System.out.println("[ContinuousCheck] PASS - all checks green");
        } else {
            System.out.println("[ContinuousCheck] FAIL - " + failures.size() + " problem(s):");
            for (String f : failures) {
                System.out.println("  - " + f);
            }
            System.exit(1);
        }
    }

    /**
     * The checks share no state, so their order only affects the order of messages; an empty list
     * means every check passed.
     */
    public static List<String> run() {
        List<String> failures = new ArrayList<>();
        checkFirstNote(failures);
        checkSameNoteSkipped(failures);
        checkNewNoteStarts(failures);
        checkCompleteNote(failures);
        checkNoNote(failures);
        checkSolving(failures);
        checkFailureDoesNotBlockNewNote(failures);
        checkNoInfiniteRetry(failures);
        return failures;
    }

    private static void checkFirstNote(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(0L);
        // With lastDigest 0 and all three flags false, a start is required.
        if (!ContinuousDecision.shouldStart(d, 12345L, false, false, false)) {
            failures.add("第一张笔记应该起解（lastDigest=0 表示还没处理过任何笔记）");
        }
    }

    private static void checkSameNoteSkipped(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(12345L);
        if (ContinuousDecision.shouldStart(d, 12345L, false, false, false)) {
            failures.add("同一张笔记不该重复起解（lastDigest 相同）");
        }
    }

    private static void checkNewNoteStarts(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(12345L);
        if (!ContinuousDecision.shouldStart(d, 99999L, false, false, false)) {
            failures.add("换了新笔记应该起解（指纹不同）");
        }
    }

    private static void checkCompleteNote(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(0L);
        // Each of the three flag checks sets exactly one flag to true with otherwise starting
        // inputs, so that flag alone must block the start.
        if (ContinuousDecision.shouldStart(d, 12345L, true, false, false)) {
            failures.add("已完成的笔记不该起解");
        }
    }

    private static void checkNoNote(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(0L);
        if (ContinuousDecision.shouldStart(d, 12345L, false, true, false)) {
            failures.add("没有笔记时不该起解");
        }
    }

    private static void checkSolving(List<String> failures) {
        ContinuousDecision.State d = new ContinuousDecision.State(0L);
        if (ContinuousDecision.shouldStart(d, 12345L, false, false, true)) {
            failures.add("正在解算时不该起解");
        }
    }

    /**
     * 上一张已处理（可能失败），下一张指纹不同，仍应照常起解。
     */
    private static void checkFailureDoesNotBlockNewNote(List<String> failures) {
        // Uses the same inputs as checkNewNoteStarts, kept as a separately named case for the
        // failure scenario.
        ContinuousDecision.State d = new ContinuousDecision.State(12345L);
        if (!ContinuousDecision.shouldStart(d, 99999L, false, false, false)) {
            failures.add("上一张失败不该挡住新笔记（不同指纹应照常起解）");
        }
    }

    /**
     * 模拟多轮轮询里笔记指纹一直没变：整个过程只该起解一次。
     */
    private static void checkNoInfiniteRetry(List<String> failures) {
        long digest = 12345L;
        ContinuousDecision.State state = new ContinuousDecision.State(0L);
        int starts = 0;
        // 60 轮，指纹从头到尾没变。没变就是没换题。
        for (int round = 0; round < 60; round++) {
            // Trace: round 0 starts because the state holds 0 and the digest is 12345. The state
            // is then rebuilt with 12345, so rounds 1 to 59 all skip and starts ends at 1.
            if (ContinuousDecision.shouldStart(state, digest, false, false, false)) {
                starts++;
                // 模拟起解后把指纹记为已处理；下一轮指纹没变，应当全部跳过。
                state = new ContinuousDecision.State(digest);
            }
        }
        // Any count other than one fails, which catches both a repeated start and no start at all.
        if (starts != 1) {
            failures.add("同一张笔记在 60 轮轮询里只该起解 1 次，实际起了 " + starts
                    + " 次 —— 失败后无限重试会烧 CPU 并刷爆聊天框");
        }
    }
}
