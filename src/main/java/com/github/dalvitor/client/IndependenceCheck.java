/*
 * Scans the project tree as plain text from the working directory and collects one readable
 * message per problem instead of throwing. run calls four checks in a fixed order, and each
 * appends to one shared list without stopping the others. Java sources, with comments stripped,
 * are matched against a pattern blacklist and the legacy mod id literal; one resource file must be
 * absent; the enum section of one solver source must lack a constant; the dependency part of
 * mods.toml must not name the legacy mod. main prints the list and exits with status 1 when it is
 * non-empty.
 */
package com.github.dalvitor.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * 自动化验证「模组已彻底脱离 1.7.10 旧模组」。
 * <p>
 * 纯文本扫描，不依赖 Minecraft 类，可通过 {@link #run} 调用，也支持单独运行 {@link #main}。
 * <p>
 * 检查内容：
 * <ul>
 *   <li>源码中不再出现任何对 {@code com.Brannok.*} 包的引用 / 字符串</li>
 *   <li>源码中除「识别常量」外不再出现旧模组 modId {@code "TCAutoResearchByBrannok"}</li>
 *   <li>不再打包 {@code data/.../original_resources.json} 旧依赖声明</li>
 *   <li>{@code SolveFailure.Code} 不再带 ORIGINAL_MOD_MISSING（避免「缺少原版模组」这种过时提示的 lang key）</li>
 *   <li>{@code mods.toml} 的依赖段不再声明任何旧模组依赖</li>
 * </ul>
 */
public final class IndependenceCheck {

    /** 源码黑名单——不应再出现任何对旧模组的代码引用。 */
    private static final Pattern[] FORBIDDEN_IN_SOURCE = new Pattern[] {
        // 完全限定类引用（import 行、代码引用均命中）
        Pattern.compile("\\bcom\\.Brannok\\b"),
        Pattern.compile("\\bcom/Brannok/"),
        // 已知的特定名称
        Pattern.compile("\\bTC4Helper\\b"),
        Pattern.compile("\\bAutoResearch\\.dll\\b"),
    };

    /**
     * 旧模组字面量——不应作为代码字面量出现在非识别常量位置。
     * <p>
     * 唯一允许位置：{@code XXX_LEGACY_MOD_ID = "TCAutoResearchByBrannok"} 这种
     * 「识别常量」声明本身。其他位置一律禁止（注释不参与检查）。
     */
    private static final Pattern LEGACY_MOD_ID_LITERAL = Pattern.compile("\\bTCAutoResearchByBrannok\\b");

    /** 识别常量声明的唯一允许姿势——出现这种形式可以放过。 */
    private static final Pattern ALLOWED_ID_DECLARATION =
        Pattern.compile("\\b[A-Z][A-Z0-9_]*LEGACY_MOD_ID\\s*=\\s*\"TCAutoResearchByBrannok\"");

    /**
     * Relative paths, so every check resolves them against the working directory; run from
     * anywhere but the project root, the checks report missing directories or files.
     */
    private static final String SRC_DIR = "src/main/java";
    private static final String RES_DIR = "src/main/resources";

    private IndependenceCheck() {}

    /**
     * On a pass it just returns, so the process ends with status 0; only a failure calls
     * System.exit(1).
     */
    public static void main(String[] args) {
        List<String> failures = run();
        if (failures.isEmpty()) {
            System.out.println("[IndependenceCheck] PASS — mod no longer depends on the 1.7.10 legacy mod");
        } else {
            System.out.println("[IndependenceCheck] FAIL — " + failures.size() + " problem(s):");
            for (String f : failures) System.out.println("  - " + f);
            System.exit(1);
        }
    }

    /**
     * An empty list means everything passed; message order follows the call order below.
     */
    public static List<String> run() {
        List<String> failures = new ArrayList<>();
        checkSource(failures);
        checkResources(failures);
        checkFailureCodes(failures);
        checkModsToml(failures);
        return failures;
    }

    // ----------------------------------------------------------------- //
    //  检查项 1：源码黑名单
    // ----------------------------------------------------------------- //
    private static void checkSource(List<String> failures) {
        Path src = Path.of(SRC_DIR);
        // A missing directory becomes a single failure and the walk is skipped, rather than
        // letting Files.walk throw.
        if (!Files.isDirectory(src)) {
            failures.add("找不到源码目录 " + SRC_DIR + "（应从项目根运行）");
            return;
        }
        // try-with-resources closes the walk stream, which holds directory handles; toList()
        // collects every path before any file is read.
        try (Stream<Path> stream = Files.walk(src)) {
            for (Path p : stream.filter(Files::isRegularFile).toList()) {
                if (!p.toString().endsWith(".java")) continue;
                // The checker holds the forbidden patterns as strings and would always flag
                // itself; Path.endsWith compares whole name elements, so only a file ending in
                // client/IndependenceCheck.java is skipped.
                if (p.endsWith(Path.of("client", "IndependenceCheck.java"))) continue; // 自身包含模式串
                String code = stripComments(readString(p));
                for (Pattern pat : FORBIDDEN_IN_SOURCE) {
                    // Each matching pattern adds its own message, so one file can yield several
                    // failures.
                    if (pat.matcher(code).find()) {
                        failures.add("源码仍引用旧模组: " + src.relativize(p) + " 命中模式 " + pat.pattern()
                            + " —— 1.0.9 起不应再有任何旧模组依赖");
                    }
                }
                // 旧模组 modId 字面量：只允许出现在「识别常量」声明位置
                String codeWithoutAllowed = ALLOWED_ID_DECLARATION.matcher(code).replaceAll("");
                // Allowed declarations are erased first, so a file with one allowed constant and
                // one other use of the literal still fails on the remaining use.
                if (LEGACY_MOD_ID_LITERAL.matcher(codeWithoutAllowed).find()) {
                    failures.add("源码在非「识别常量」的位置出现了旧模组 modId: " + src.relativize(p)
                        + " —— 只允许出现在 XXX_LEGACY_MOD_ID = \"...\" 这种纯字符串识别常量里");
                }
            }
        } catch (IOException e) {
            failures.add("扫描源码目录失败: " + e.getMessage());
        }
    }

    /**
     * 剥离 Java 注释（行注释 / 块注释），保留字符串与字符字面量——这样字面量里真正
     * 出现的旧模组 modId 仍能被识别，同时不把注释里的引用误判成代码引用。
     */
    private static String stripComments(String text) {
        // Four flags form a state machine where at most one is true; output is never longer than
        // the input, so its length is the capacity.
        StringBuilder out = new StringBuilder(text.length());
        boolean inBlock = false;
        boolean inLine = false;
        boolean inStr = false;
        boolean inChar = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '\0' stands for end of text, so a trailing '/' or '\' finds no partner character.
            char next = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
            if (inBlock) {
                // Both characters of the closer are consumed; block comment content, newlines
                // included, is dropped.
                if (c == '*' && next == '/') { inBlock = false; i++; }
                continue;
            }
            if (inLine) {
                // The newline is kept so the next line does not join the stripped one.
                if (c == '\n') { inLine = false; out.append(c); }
                continue;
            }
            if (inStr) {
                out.append(c);
                // An escape copies the following character too, so in "a\"b" the escaped quote
                // does not end the literal.
                if (c == '\\') { if (next != '\0') { out.append(next); i++; } }
                else if (c == '"') inStr = false;
                continue;
            }
            if (inChar) {
                out.append(c);
                if (c == '\\') { if (next != '\0') { out.append(next); i++; } }
                else if (c == '\'') inChar = false;
                continue;
            }
            // Comment openers are only recognised outside literals, so "//" inside a string stays
            // in the output.
            if (c == '/' && next == '*') { inBlock = true; i++; continue; }
            if (c == '/' && next == '/') { inLine = true; i++; continue; }
            if (c == '"') { inStr = true; out.append(c); continue; }
            // Char literals are tracked so that '"' does not open a string.
            if (c == '\'') { inChar = true; out.append(c); continue; }
            out.append(c);
        }
        return out.toString();
    }

    // ----------------------------------------------------------------- //
    //  检查项 2：不再打包旧依赖声明
    // ----------------------------------------------------------------- //
    private static void checkResources(List<String> failures) {
        // Only the existence of this one path is tested; its contents are never read.
        Path decl = Path.of(RES_DIR, "data", "dalvitor", "thaumcraft", "original_resources.json");
        if (Files.exists(decl)) {
            failures.add("仍然打包 " + RES_DIR + "/data/dalvitor/thaumcraft/original_resources.json "
                + "—— 本体 TC4 会把它当成「需要外部资源包」，并在标题界面弹出阻断性的「资源缺失」界面"
                + "（OriginalResourceScreen）。1.0.9 已不依赖原版资源，必须删除该声明。");
        }
    }

    // ----------------------------------------------------------------- //
    //  检查项 3：SolveFailure.Code 不带 ORIGINAL_MOD_MISSING
    // ----------------------------------------------------------------- //
    private static void checkFailureCodes(List<String> failures) {
        // A missing source file counts as a failure, not as a pass.
        Path failure = Path.of(SRC_DIR, "com", "github", "dalvitor", "solver", "SolveFailure.java");
        if (!Files.isRegularFile(failure)) {
            failures.add("找不到 SolveFailure.java");
            return;
        }
        String text = readString(failure);
        int enumStart = text.indexOf("public enum Code");
        int enumEnd = text.indexOf("public String langKey()", enumStart);
        // The slice runs from the enum header to the langKey method; if either marker is absent or
        // out of order (enumStart is -1 or enumEnd is not after it), the whole file is checked
        // instead.
        String enumBody = (enumStart >= 0 && enumEnd > enumStart) ? text.substring(enumStart, enumEnd) : text;
        // 剥掉注释再看——避免枚举常量注释里的说明被误判
        String enumCode = stripComments(enumBody);
        // Plain substring test, so a longer identifier containing this name also fails.
        if (enumCode.contains("ORIGINAL_MOD_MISSING")) {
            failures.add("SolveFailure.Code 里仍有 ORIGINAL_MOD_MISSING —— 它的 lang key 按枚举名生成，"
                + "留着会出现「缺少原版模组」这种过时提示");
        }
    }

    // ----------------------------------------------------------------- //
    //  检查项 4：mods.toml 依赖段不声明旧模组
    // ----------------------------------------------------------------- //
    private static void checkModsToml(List<String> failures) {
        Path toml = Path.of(RES_DIR, "META-INF", "mods.toml");
        if (!Files.isRegularFile(toml)) {
            failures.add("找不到 mods.toml");
            return;
        }
        String text = readString(toml);
        int depStart = text.indexOf("[[dependencies.");
        // Everything from the first dependency table header to the end of the file counts as the
        // dependency section; with no header it is empty and nothing can fail.
        String deps = depStart >= 0 ? text.substring(depStart) : "";
        // Matching ignores case, and the first name contains the second, so a single occurrence of
        // the full id yields two messages.
        for (String legacy : new String[] {"TCAutoResearchByBrannok", "TCAutoResearch", "tcaautoresearch"}) {
            if (deps.toLowerCase().contains(legacy.toLowerCase())) {
                failures.add("mods.toml 的依赖段里仍声明了旧模组 " + legacy
                    + " —— 1.0.9 起只应依赖 thaumcraft / forge / minecraft");
            }
        }
    }

    private static String readString(Path p) {
        try {
            // UTF-8 is stated explicitly so the result does not depend on the platform default
            // charset.
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable file stops the check, so it never passes without reading the file.
            throw new UncheckedIOException(e);
        }
    }
}
