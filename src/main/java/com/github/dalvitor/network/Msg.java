/*
 * Builds every player-facing message from lang keys, so the text is rendered in the receiver's
 * language, not the server's. The Component factories go through translatable, which turns every
 * argument into a String first. The toast factories instead return Text records holding a key and
 * raw arguments, which the client turns into a Component with resolve(). Failure messages take
 * their key from the SolveFailure code name and add the detail as an argument when one exists.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.solver.SolveFailure;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * 全局消息工厂——面向玩家的文本走 lang 资源中的 {@code dalvitor.*} 词条，
 * 由接收方按其语言渲染。
 *
 * <ul>
 *   <li>{@link #translatable(String)} 系列工厂产生 {@link Component}。</li>
 *   <li>{@link #toastSuccess(String, int)} / {@link #toastFailure(SolveFailure)} 返回
 *       {@link Text} 意图，由客户端解析为 {@code Component}。</li>
 * </ul>
 */
public final class Msg {

    /** 消息词条前缀。 */
    public static final String PREFIX = "dalvitor.msg.";

    private Msg() {}

    // ----- 求解流程 -----

    public static Component solveStarted(String modeShortName, String noteKey) {
        return translatable("dalvitor.msg.solve.started", modeShortName, noteKey);
    }

    public static Component solveInProgress() {
        return translatable("dalvitor.msg.solve.in_progress");
    }

    public static Component solveReused(String modeShortName) {
        return translatable("dalvitor.msg.solve.reused", modeShortName);
    }

    /**
     * elapsedMs arrives already as a String, so the caller decides how the time is formatted.
     */
    public static Component solveSucceeded(String elapsedMs, int placeCount, int combineCount, int total) {
        return translatable("dalvitor.msg.solve.succeeded", elapsedMs, placeCount, combineCount, total);
    }

    /** 成本小结：材料种类数、总数、合成步数。 */
    public static Component costSummary(int kinds, int total, int combineSteps) {
        return translatable("dalvitor.cost.summary", kinds, total, combineSteps);
    }

    public static Component costFree() {
        return translatable("dalvitor.cost.free");
    }

    public static Component costItem(String tag, int fromStock, int synthesized, int fromPrimal) {
        // The nested parts stay components, so the receiver translates them in its own language.
        return Component.m_237110_("dalvitor.cost.item", tag,
                translatable("dalvitor.cost.from_stock", fromStock),
                translatable("dalvitor.cost.synthesized", synthesized),
                translatable("dalvitor.cost.from_primal", fromPrimal));
    }

    public static Component costInsufficient(String tagList) {
        return translatable("dalvitor.cost.insufficient", tagList);
    }

    /** 失败 key——{@code "dalvitor.msg.fail." + code.name().toLowerCase()}。 */
    public static String failureKey(SolveFailure.Code code) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. For example,
        // INTERNAL_ERROR becomes dalvitor.msg.fail.internal_error.
        return PREFIX + "fail." + code.name().toLowerCase(Locale.ROOT);
    }

    /**
     * 失败文本工厂（{@link Component}）；吐司用 {@link #toastFailure(SolveFailure)}。
     */
    public static Component failedText(SolveFailure f) {
        // A null failure is reported as INTERNAL_ERROR; when a detail exists, the lang entry
        // receives it as its single argument.
        if (f == null) return translatable(failureKey(SolveFailure.Code.INTERNAL_ERROR));
        return f.hasDetail() ? translatable(failureKey(f.code()), f.detail()) : translatable(failureKey(f.code()));
    }

    /** 求解失败文本；有 detail 时带上详情。 */
    public static Component solveFailed(SolveFailure f) {
        // Gives the same Component as failedText for the same input.
        if (f == null) return translatable(failureKey(SolveFailure.Code.INTERNAL_ERROR));
        return f.hasDetail() ? translatable(failureKey(f.code()), f.detail()) : translatable(failureKey(f.code()));
    }

    public static Component discoveredAspects(int count, String tagList) {
        return translatable("dalvitor.msg.discover.done", count, tagList);
    }

    /** 星图完成播报——legacy 决定用哪条 key。 */
    public static Component noteComplete(boolean legacy) {
        return legacy ? translatable("dalvitor.msg.note.complete_legacy")
                       : translatable("dalvitor.msg.note.complete");
    }

    public static Component tableClosed() {
        return translatable("dalvitor.msg.exec.table_closed");
    }

    public static Component noteRemoved() {
        return translatable("dalvitor.msg.exec.note_removed");
    }

    public static Component stepFailed(int remaining) {
        return translatable("dalvitor.msg.exec.step_failed", remaining);
    }

    /** 研究门禁拒绝，按 code 选词条；需列出缺失研究时用 {@link #researchGateLocked(String)}。 */
    public static Component gateRejected(SolveFailure.Code code) {
        // The key is derived from the code name, e.g. INTERNAL_ERROR gives
        // dalvitor.msg.gate.internal_error. Each code passed here needs a matching lang entry.
        return translatable("dalvitor.msg.gate." + code.name().toLowerCase(Locale.ROOT));
    }

    /** 研究未解锁——列出缺少的研究。 */
    public static Component researchGateLocked(String missingNames) {
        return translatable("dalvitor.msg.gate.research_not_unlocked_named", missingNames);
    }

    public static Component playerOnly() {
        return translatable("dalvitor.msg.cmd.player_only");
    }

    public static Component modeChanged(String id, String description) {
        return translatable("dalvitor.msg.mode.changed", id, description);
    }

    public static Component goalChanged(String id, String description) {
        return translatable("dalvitor.msg.goal.changed", id, description);
    }

    // ----- 吐司（返回本地化意图，由客户端解析）-----

    /** 求解成功吐司。 */
    public static Text toastSuccess(String elapsedMs, int total) {
        return Text.of("dalvitor.msg.toast.solved", elapsedMs, total);
    }

    /** 失败吐司——有 detail 时带上详情。 */
    public static Text toastFailure(SolveFailure f) {
        if (f == null) return Text.of("dalvitor.msg.toast.failed_generic");
        // The failure's own lang key travels as an argument string, followed by the detail as a
        // second argument when one exists.
        return f.hasDetail() ? Text.of("dalvitor.msg.toast.failed", f.langKey(), f.detail())
                              : Text.of("dalvitor.msg.toast.failed", f.langKey());
    }

    /** 解算进度吐司。 */
    public static Text toastProgress(String modeShortName, long elapsedSec) {
        return Text.of("dalvitor.msg.toast.progress", modeShortName, elapsedSec);
    }

    /** 星图完成吐司——legacy 决定用哪条 key。 */
    public static Text toastNoteComplete(boolean legacy) {
        return legacy ? Text.of("dalvitor.msg.toast.note_complete_legacy")
                       : Text.of("dalvitor.msg.toast.note_complete");
    }

    // ----- 工厂内部 -----

    /** 可翻译文本（按接收方语言本地化）。 */
    public static Component translatable(String key) {
        return Component.m_237115_(key);
    }

    /** 同 {@link #translatable(String)} 但带 {@code %s / %1$s} 占位符；null 参退化为 "null"。 */
    public static Component translatable(String key, Object... args) {
        // With no arguments this falls back to the plain translatable, so an empty argument array
        // is never passed on.
        if (args == null || args.length == 0) return translatable(key);
        Object[] cooked = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf makes each argument a plain String: the int 42 becomes "42" and null
            // becomes "null", and a Component argument would be reduced to its toString() text.
            cooked[i] = String.valueOf(args[i]);
        }
        return Component.m_237110_(key, cooked);
    }

    /** 延迟构造的 translatable。 */
    public static Supplier<Component> lazy(String key, Object... args) {
        // The args array is captured, and a new Component is built on each get().
        return () -> translatable(key, args);
    }

    /** 字面文本；null 视为空串。 */
    public static Component literal(String raw) {
        return Component.m_237113_(raw == null ? "" : raw);
    }

    // ----- 吐司意图（客户端解析）-----

    /**
     * 本地化吐司意图——服务端构造、线上传送、客户端解析。
     */
    public record Text(String key, Object[] args) {
        /**
         * A null array becomes empty so that resolve can test args.length.
         */
        public Text { args = args == null ? new Object[0] : args; }

        public static Text of(String key, Object... args) { return new Text(key, args); }

        /** 按本地 lang 解析为 {@link Component}。 */
        public Component resolve() {
            // Arguments pass through translatable(key, args), so they are turned into strings only
            // on the client, when resolve runs.
            return args.length == 0 ? translatable(key) : translatable(key, args);
        }

        /**
         * Only the key is printed; the arguments are left out.
         */
        @Override public String toString() { return key; }
    }
}
