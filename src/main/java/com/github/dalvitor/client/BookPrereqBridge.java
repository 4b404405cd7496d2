/*
 * Turns a left click on a locked research node into a readable list of what still blocks it, and
 * lets other screens send the browser to a research or start its highlight. hitLockedNode maps
 * mouse pixels into the browser's view through the reflection helpers and keeps only LOCKED nodes.
 * buildReport then looks the key up in the bundled catalog and compares it against the client's
 * knowledge snapshot. It collects unknown parent research, then item, scan and aspect triggers,
 * each with a display name and a one-line hint. The name and hint helpers try lang keys first and
 * fall back to prettified ids, catching runtime errors so that a report can still be built from
 * partial data.
 */
package com.github.dalvitor.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

import tc4revival.client.ClientKnowledge;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchBookNavigation;
import tc4revival.research.ResearchBrowser;
import tc4revival.research.ResearchCatalog;
import tc4revival.research.ResearchCatalogs;
import tc4revival.research.ResearchDefinition;

/**
 * 锁定研究的前置条件桥：命中 LOCKED 节点、组装缺失前置报告、跳转到目标研究。
 *
 * <p>公开 API 一律返回 {@link Optional} / 空值而非抛异常。
 */
public final class BookPrereqBridge {

    private BookPrereqBridge() {}

    /** 整数 ARGB 高亮色。 */
    public static final int HIGHLIGHT_BASE = 0xFFFFD24A;

    /**
     * 一条 blocker（前置研究、缺失物品、扫描或要素）的展示条目。display 是玩家可读的 Component，
     * hint 是简短提示——空字符串表示没有提示。
     */
    public sealed interface Entry {
        /**
         * Holds the research key, the item or tag id, the raw entity id, or the tag with an
         * aspect: prefix, depending on which record carries it.
         */
        String key();
        Component display();
        String hint();
        /** {@code true} 表示本条可点击——只有 research 类有 key 可跳转。 */
        boolean clickable();
        /** 行头标签的 i18n key。 */
        String labelKey();

        /**
         * This is the only variant that reports itself clickable, and its key is always a catalog
         * research key.
         */
        record Research(String key, Component display, String hint) implements Entry {
            @Override public boolean clickable() { return true; }
            @Override public String labelKey() { return "dalvitor.book.entry_research"; }
        }
        record Item(String key, Component display, String hint) implements Entry {
            @Override public boolean clickable() { return false; }
            @Override public String labelKey() { return "dalvitor.book.prefix_item"; }
        }
        /** 实体扫描解锁（{@code triggers.entities}）。 */
        record Scan(String key, Component display, String hint) implements Entry {
            @Override public boolean clickable() { return false; }
            @Override public String labelKey() { return "dalvitor.book.prefix_scan"; }
        }
        /** 要素解锁（{@code triggers.aspects}）。 */
        record Aspect(String key, Component display, String hint) implements Entry {
            @Override public boolean clickable() { return false; }
            @Override public String labelKey() { return "dalvitor.book.prefix_aspect"; }
        }
    }

    /** 一次解析出来的报告：研究自身的标题 + 缺失 blocker 列表（按 parents → triggers 顺序）。 */
    public record Report(String researchKey, Component title, List<Entry> missing) {
        public boolean empty() { return missing.isEmpty(); }
    }

    /**
     * 是否当前打开的是 ResearchBrowserScreen。按类名查找，类不存在时返回 false。
     *
     * <p>对 null 屏安全。
     */
    public static boolean isBrowserScreen(Screen screen) {
        if (screen == null) return false;
        try {
            // The class is looked up by name on every call, so no direct reference to it is
            // needed. If that class is absent, no screen is ever recognised and every public entry
            // point here does nothing.
            Class<?> c = Class.forName("tc4revival.client.ResearchBrowserScreen");
            return c.isInstance(screen);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 沿当前面板的 view + 滚动偏移把鼠标像素坐标命中到 ResearchBrowser.Node，并仅当 state==LOCKED 时返回。
     * 失败返回 {@link Optional#empty()}。
     */
    public static Optional<ResearchBrowser.Node> hitLockedNode(Screen screen, double mouseX, double mouseY) {
        if (!isBrowserScreen(screen)) return Optional.empty();
        // Navigation and view are read through reflection helpers. A null or empty result means
        // the browser's internals could not be read, and the click is left to the browser.
        ResearchBookNavigation nav = BookPrereqReflectionSupport.tryReadNavigation(screen);
        if (nav == null) return Optional.empty();
        Optional<ResearchBrowser.View> view = BookPrereqReflectionSupport.safeView(nav);
        if (view.isEmpty()) return Optional.empty();
        // 把鼠标坐标转换到 view 本地坐标：减去屏幕左上角和 16/17 像素的边距，再用 view.hit 命中。
        ResearchBrowser.View v = view.get();
        int screenLeft = BookPrereqReflectionSupport.tryReadScreenLeft(screen);
        int screenTop = BookPrereqReflectionSupport.tryReadScreenTop(screen);
        // A negative left or top offset is treated as 0. For example, screenLeft 100 and mouseX
        // 150 give localX 150 - 100 - 16 = 34.
        double localX = mouseX - (screenLeft < 0 ? 0 : screenLeft) - 16.0;
        double localY = mouseY - (screenTop < 0 ? 0 : screenTop) - 17.0;
        // The navigation's pan offsets are passed along so that the hit test allows for how far
        // the panel is scrolled.
        Optional<ResearchBrowser.Node> hit = v.hit(localX, localY, nav.panX(), nav.panY());
        if (hit.isEmpty()) return Optional.empty();
        ResearchBrowser.Node node = hit.get();
        // Nodes in any other state give empty, so clicks on them still reach the browser's own
        // handling.
        if (node.state() != ResearchBrowser.State.LOCKED) {
            return Optional.empty();
        }
        return Optional.of(node);
    }

    /**
     * 从 ResearchCatalog 拿出 {@code researchKey} 对应的 definition，组装 blocker 报告。
     * 若 catalog 未就绪、key 找不到或玩家知识不可用则返回 empty。
     */
    public static Optional<Report> buildReport(Screen screen, String researchKey) {
        if (screen == null || researchKey == null || researchKey.isEmpty()) {
            return Optional.empty();
        }
        ResearchCatalog catalog;
        try {
            // bundled() may throw while the catalog is unavailable, and that is turned into empty
            // instead of propagating.
            catalog = ResearchCatalogs.bundled();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        Optional<ResearchDefinition> defOpt = catalog.find(researchKey);
        if (defOpt.isEmpty()) return Optional.empty();
        ResearchDefinition def = defOpt.get();

        // Without a knowledge snapshot there is nothing to compare the definition against, so no
        // report is built.
        Optional<PlayerKnowledge> knowledge = ClientKnowledge.snapshot();
        if (knowledge.isEmpty()) return Optional.empty();
        // These markers are the set of research keys treated as already known in every check
        // below.
        Set<String> known = knowledge.get().researchMarkers();
        // Read once and reused, both for flag filtering in the parent lists and for whether hidden
        // parents are shown.
        boolean creative = isPlayerCreative();

        List<Entry> missing = new ArrayList<>();
        // parents 与 parentsAny 中尚未掌握的研究都列出。
        addMissingResearch(catalog, known, creative, def.parents(),     knowledge.get(), missing);
        // While none of parentsAny is known, every one of them is listed, not just one. Deduplication
        // happens inside each call, not across lists.
        if (!def.parentsAny().isEmpty() && def.parentsAny().stream().noneMatch(known::contains)) {
            addMissingResearch(catalog, known, creative, def.parentsAny(), knowledge.get(), missing);
        }
        // 隐藏前置只在创造模式下显示。
        if (creative) {
            // Because creative is true here, flagged hidden parents pass the filter, so every
            // unknown hidden parent found in the catalog is listed.
            addMissingResearch(catalog, known, true, def.hiddenParents(), knowledge.get(), missing);
        }
        // 物品触发。
        if (def.triggers().items().isPresent()) {
            // Every item trigger is added as listed. Nothing here compares it against the player's
            // inventory, so an item already held still appears.
            for (ResearchDefinition.Stack s : def.triggers().items().get()) {
                String itemId = s.key().item();
                Component name = itemDisplayName(itemId);
                String hint = obtainItemHint(itemId);
                missing.add(new Entry.Item(itemId, name, hint));
            }
        }
        // 实体扫描触发。
        if (def.triggers().entities().isPresent()) {
            // Entity triggers are likewise added without consulting any scan record.
            for (String id : def.triggers().entities().get()) {
                Component name = translatableEntityName(id);
                String hint = obtainScanHint(id);
                missing.add(new Entry.Scan(id, name, hint));
            }
        }
        // 要素触发。
        if (def.triggers().aspects().isPresent()) {
            for (String aspect : def.triggers().aspects().get()) {
                // The display uses the lang key tc.aspect.<tag>. The entry key gets an aspect:
                // prefix, which sets it apart from research keys in the same list.
                String aspectKey = "tc.aspect." + aspect;
                Component name = Component.m_237115_(aspectKey);
                String hint = obtainAspectHint(aspect, knowledge.get());
                missing.add(new Entry.Aspect("aspect:" + aspect, name, hint));
            }
        }

        // The title name goes through the same lang lookup and prettify fallback as the parent
        // entries.
        String displayName = researchDisplayName(researchKey);
        Component title = Component.m_237110_("dalvitor.book.prereq_title", displayName);
        // Callers receive a read-only list, so any attempt to add to or remove from Report.missing
        // throws.
        return Optional.of(new Report(researchKey, title, Collections.unmodifiableList(missing)));
    }

    /** 让研究浏览界面导航到 {@code targetKey}。 */
    public static void jumpTo(Screen screen, String targetKey) {
        // Any screen other than the browser is ignored, so calling this with an arbitrary screen
        // is a no-op.
        if (!isBrowserScreen(screen)) return;
        BookPrereqReflectionSupport.tryNavigateTo(screen, targetKey);
    }

    /** {@link BookPrereqHighlight#untilMs()} 的别名。 */
    public static long highlightUntilMs() { return BookPrereqHighlight.untilMs(); }

    /** 直接为 {@code key} 启动高亮（不跳转）。 */
    public static void armHighlight(String key) {
        // Starts the highlight without moving the view. An empty key clears the highlight and a
        // null key is ignored.
        BookPrereqHighlight.arm(key);
    }

    /* ===== helpers ===== */

    private static void addMissingResearch(ResearchCatalog catalog, Set<String> known, boolean creative,
                                           List<String> keys, PlayerKnowledge knowledge, List<Entry> out) {
        // Deduplication covers only this one keys list, so a key repeated within parents is
        // reported once.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String k : keys) {
            if (!seen.add(k)) continue;
            // Known research never blocks, so it is skipped before any catalog lookup.
            if (known.contains(k)) continue;
            ResearchDefinition original;
            try {
                // A RuntimeException from original(k) drops that key silently instead of failing
                // the whole report.
                original = catalog.original(k);
            } catch (RuntimeException notFound) {
                continue;
            }
            // Outside creative, a parent carrying any of these four flags is left out, even when
            // it is unknown and would block.
            if (!creative && (original.has(ResearchDefinition.Flag.HIDDEN)
                    || original.has(ResearchDefinition.Flag.CONCEALED)
                    || original.has(ResearchDefinition.Flag.LOST)
                    || original.has(ResearchDefinition.Flag.VIRTUAL))) {
                continue;
            }
            String name = researchDisplayName(k);
            // The hint is built from the parent's own aspect costs, not from the research being
            // reported on.
            String hint = researchCostHint(original, knowledge);
            out.add(new Entry.Research(k, Component.m_237113_(name), hint));
        }
    }

    /**
     * 给 research 类 entry 返回一条单行 cost 提示：
     *
     * <ul>
     *   <li>{@code def.aspects()} 为空 → 通用提示"点击跳转"。</li>
     *   <li>有要素不足 → 列出仍缺的要素与数量，如 {@code "ignis(2) · aqua(1)"}。</li>
     *   <li>要素都够 → 列出所需要素与数量。</li>
     * </ul>
     */
    private static String researchCostHint(ResearchDefinition def, PlayerKnowledge knowledge) {
        // A null or empty cost map skips the player's aspect pool entirely and yields the generic
        // jump hint.
        Map<String, Integer> needed = def.aspects();
        if (needed == null || needed.isEmpty()) {
            return I18n.m_118938_("dalvitor.book.hint.click_to_jump");
        }
        Map<tc4revival.aspect.Aspect, Integer> playerPool = knowledge.knownAspects();
        // 把 Map<Aspect, Integer> 转成按 tag 查找的 Map<String, Integer>。
        Map<String, Integer> poolByTag = new HashMap<>();
        for (Map.Entry<tc4revival.aspect.Aspect, Integer> entry : playerPool.entrySet()) {
            poolByTag.put(entry.getKey().tag(), entry.getValue());
        }

        List<String> stillNeed = new ArrayList<>();
        List<String> haveAll = new ArrayList<>();
        // For example, if ignis 3 is needed and 1 is held, the shortfall "ignis(2)" goes to
        // stillNeed; if 5 are held, the full "ignis(3)" goes to haveAll. The order follows the
        // definition's map.
        for (Map.Entry<String, Integer> req : needed.entrySet()) {
            String tag = req.getKey();
            int need = req.getValue();
            int have = poolByTag.getOrDefault(tag, 0);
            if (have < need) {
                stillNeed.add(formatAspectCost(tag, need - have));
            } else {
                haveAll.add(formatAspectCost(tag, need));
            }
        }

        // If any aspect falls short, only the shortfalls are shown and the satisfied aspects are
        // left out of the hint.
        if (!stillNeed.isEmpty()) {
            return I18n.m_118938_("dalvitor.book.hint.need_aspects", String.join(" · ", stillNeed));
        }
        if (!haveAll.isEmpty()) {
            return I18n.m_118938_("dalvitor.book.hint.have_aspects", String.join(" · ", haveAll));
        }
        return I18n.m_118938_("dalvitor.book.hint.click_to_jump");
    }

    /** {@code "ignis(2)"} 这种格式，名字取自 {@link #aspectShortName}。 */
    private static String formatAspectCost(String tag, int amount) {
        String shortName = aspectShortName(tag);
        return shortName + "(" + amount + ")";
    }

    /** 取 {@code tc.aspect.<tag>} 的翻译，超过 6 字符截断加省略号；没有翻译时返回 tag。 */
    private static String aspectShortName(String tag) {
        try {
            // When the lang key is missing, the raw tag is shown instead of the key text.
            if (!I18n.m_118936_("tc.aspect." + tag)) return tag;
            String full = I18n.m_118938_("tc.aspect." + tag);
            if (full == null || full.isEmpty()) return tag;
            // A name of six characters or fewer is kept whole. A nine-character name becomes its
            // first six characters followed by an ellipsis.
            if (full.length() <= 6) return full;
            return full.substring(0, 6) + "…";
        } catch (RuntimeException e) {
            return tag;
        }
    }

    /** 在 client lang 下查 {@code tc.research_name.{key}}，兜底走 {@link #prettyFromKey}。 */
    public static String researchDisplayName(String key) {
        // Null or empty keys show as a single question mark.
        if (key == null || key.isEmpty()) return "?";
        String fullKey = "tc.research_name." + key;
        try {
            if (I18n.m_118936_(fullKey)) {
                return I18n.m_118938_(fullKey);
            }
        } catch (RuntimeException ignored) {
            // 查询失败——退回 pretty。
        }
        // Reached both when the lang key is missing and when the lookup throws.
        return prettyFromKey(key);
    }

    /** "ALCHEMY_BASICS" → "Alchemy Basics"；只在 i18n 缺失时使用。 */
    private static String prettyFromKey(String key) {
        try {
            // Splits on ':' and '/', then title-cases each underscore-separated word. For example,
            // "tc:ALCHEMY_BASICS" becomes "Tc: Alchemy Basics".
            String[] parts = key.split("[:/]");
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.isEmpty()) continue;
                StringBuilder sb = new StringBuilder(p.length());
                String[] words = p.toLowerCase(Locale.ROOT).split("_");
                for (int j = 0; j < words.length; j++) {
                    String w = words[j];
                    if (w.isEmpty()) continue;
                    sb.append(Character.toUpperCase(w.charAt(0)))
                      .append(w.substring(1));
                    if (j + 1 < words.length) sb.append(' ');
                }
                parts[i] = sb.toString();
            }
            // Empty segments are kept as empty strings in the join, and only the outer whitespace
            // is trimmed.
            return String.join(": ", parts).trim();
        } catch (RuntimeException ignored) {
            // Any runtime failure returns the key unchanged.
            return key;
        }
    }

    /**
     * 把物品 ID 渲染成本地化显示名——先按 registry 查物品名，再按 namespace:path 查一次。
     *
     * <p>{@code "#"} 开头的 tag 引用取 tag 中前 3 个成员的名字用 "/" 连接；都失败时用
     * {@link #prettyFromResourceLocation} 美化 id。
     */
    private static Component itemDisplayName(String itemId) {
        if (itemId == null || itemId.isEmpty()) return Component.m_237113_("?");
        // The leading '#' is dropped for registry lookups but kept in itemId, so the tag branch
        // below can still tell a tag from an item.
        String trimmed = itemId.startsWith("#") ? itemId.substring(1) : itemId;
        try {
            ResourceLocation rl = ResourceLocation.parse(trimmed);
            net.minecraft.world.item.Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
            // An item only counts if its stack yields a non-empty name; otherwise the fallbacks
            // run.
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                String localized = stack.m_41786_().getString();
                if (localized != null && !localized.isEmpty()) {
                    return Component.m_237113_(localized);
                }
            }
        } catch (RuntimeException ignored) {
            // 非法 id 走兜底。
        }
        // 兜底：把 namespace:path 拆开再查
        try {
            // Ids without a colon skip this second lookup.
            int colon = trimmed.indexOf(':');
            if (colon >= 0) {
                String ns = trimmed.substring(0, colon);
                String path = trimmed.substring(colon + 1);
                ResourceLocation fallbackId = ResourceLocation.fromNamespaceAndPath(ns, path);
                net.minecraft.world.item.Item fallback = BuiltInRegistries.f_257033_.m_7745_(fallbackId);
                if (fallback != null) {
                    String localized = new ItemStack(fallback).m_41786_().getString();
                    if (localized != null && !localized.isEmpty()) {
                        return Component.m_237113_(localized);
                    }
                }
            }
        } catch (RuntimeException ignored) { }
        // Only ids that started with '#' try tag expansion; an unresolved plain item goes straight
        // to the prettified id.
        if (itemId.startsWith("#")) {
            // tag：把成员的显示名用 "/" 连成一行，最多 3 项，超出时追加 "等"。
            try {
                ResourceLocation tagRl = ResourceLocation.parse(trimmed);
                TagKey<net.minecraft.world.item.Item> tagKey =
                        TagKey.m_203882_(Registries.f_256913_, tagRl);
                ITag<net.minecraft.world.item.Item> tag =
                        ForgeRegistries.ITEMS.tags().getTag(tagKey);
                if (tag != null) {
                    StringBuilder sb = new StringBuilder();
                    int shown = 0;
                    // Members are taken in the tag's iteration order. Members with blank names are
                    // skipped and do not count toward the three.
                    for (net.minecraft.world.item.Item item : tag) {
                        String name = new ItemStack(item).m_41786_().getString();
                        if (name == null || name.isEmpty()) continue;
                        if (sb.length() > 0) sb.append("/");
                        sb.append(name);
                        if (++shown >= 3) break;
                    }
                    if (sb.length() > 0) {
                        // The suffix is added only when three names were shown and the tag has
                        // more members. A tag of exactly three members gets no suffix.
                        if (shown == 3 && tag.size() > 3) sb.append(" 等");
                        return Component.m_237113_(sb.toString());
                    }
                }
            } catch (RuntimeException ignored) { /* 非法 tag id 走末段美化。 */ }
        }
        // The last resort applies when the registry, the tag or the names all yield nothing, and
        // it works on the id without its leading '#'.
        return Component.m_237113_(prettyFromResourceLocation(trimmed));
    }

    /**
     * 从 {@code "namespace:path"} 里取冒号后的 path，按下划线、连字符、空白和大写字母拆词并首字母大写。
     * 对 {@code minecraft:cobblestone} → "Cobblestone"；对 {@code botania:mana_pool} → "Mana Pool"。
     */
    private static String prettyFromResourceLocation(String id) {
        try {
            // Only the part after the first colon is used, and a '#' left at its front is dropped.
            int colon = id.indexOf(':');
            String path = colon >= 0 ? id.substring(colon + 1) : id;
            if (path.startsWith("#")) path = path.substring(1);
            // 整段 path 参与美化，"/" 视作分隔。
            path = path.replace('/', ' ');
            // Splits on runs of underscores, hyphens and whitespace, and before each capital
            // letter. For example, "manaPool" becomes "Mana Pool", and "forge:ingots/iron" becomes
            // "Ingots Iron".
            String[] parts = path.split("[_\\-\\s]+|(?=[A-Z])");
            return Arrays.stream(parts)
                    .filter(p -> !p.isEmpty())
                    .map(p -> Character.toUpperCase(p.charAt(0)) + p.substring(1))
                    .collect(Collectors.joining(" "));
        } catch (RuntimeException ignored) {
            return id;
        }
    }

    /**
     * 为 Item entry 生成获取方式提示：tag 用 tag 模板；有 {@code dalvitor.book.hint.item.<path>} 翻译时用它；
     * 否则按 namespace 区分原版（minecraft / forge）与模组物品。
     */
    private static String obtainItemHint(String itemId) {
        if (itemId == null || itemId.isEmpty()) return "";
        String trimmed = itemId.startsWith("#") ? itemId.substring(1) : itemId;
        // bare is the path after the first colon. For example, "minecraft:stick" gives "stick", so
        // per-item hints are keyed by path alone.
        String bare = trimmed.contains(":") ? trimmed.substring(trimmed.indexOf(':') + 1) : trimmed;
        // tag 触发物品——不指向具体物品，按"集合"提示。
        if (itemId.startsWith("#")) {
            return I18n.m_118938_("dalvitor.book.hint.item.tag",
                    prettyFromResourceLocation(trimmed));
        }
        // Because the key uses only the path, items from different namespaces with the same path
        // share a single hint.
        String key = "dalvitor.book.hint.item." + bare;
        try {
            if (I18n.m_118936_(key)) return I18n.m_118938_(key);
        } catch (RuntimeException ignored) { }
        // An id without a namespace is treated as minecraft and so gets the vanilla hint.
        String ns = trimmed.contains(":") ? trimmed.substring(0, trimmed.indexOf(':')) : "minecraft";
        if (ns.equals("minecraft") || ns.equals("forge")) {
            return I18n.m_118938_("dalvitor.book.hint.item.vanilla");
        }
        // Modded items get a template with their namespace as the argument.
        return I18n.m_118938_("dalvitor.book.hint.item.modded", ns);
    }

    /**
     * 为 Scan entry 生成"扫什么"式 hint——和 {@link #obtainItemHint} 对应。
     * 支持 {@code "modid:entity"}、{@code "mod.entity"} 与纯 name 三种输入。
     */
    private static String obtainScanHint(String entityId) {
        if (entityId == null || entityId.isEmpty()) return "";
        // "minecraft:zombie" gives "zombie", and "mod.entity" gives "entity". Only the text before
        // the first dot is removed, so "a.b.c" gives "b.c".
        String normalized = entityId.trim();
        if (normalized.contains(":")) {
            normalized = normalized.substring(normalized.indexOf(':') + 1);
        } else if (normalized.contains(".")) {
            // modid.entity 形态，取第一个点后的部分。
            normalized = normalized.substring(normalized.indexOf('.') + 1);
        }
        String key = "dalvitor.book.hint.scan." + normalized;
        try {
            if (I18n.m_118936_(key)) return I18n.m_118938_(key);
        } catch (RuntimeException ignored) { }
        // Any entity without its own scan key falls back to the same generic hint.
        return I18n.m_118938_("dalvitor.book.hint.scan.generic");
    }

    /** hint 提示"尚未持有"或"持有 N"。 */
    private static String obtainAspectHint(String aspectTag, PlayerKnowledge knowledge) {
        if (aspectTag == null || aspectTag.isEmpty()) return "";
        // 按 tag 在 knownAspects() 中匹配出持有量；找不到或不大于 0 → "尚未拥有"。
        Map<tc4revival.aspect.Aspect, Integer> known = knowledge.knownAspects();
        Integer pool = null;
        // This is a linear scan that stops at the first aspect whose tag matches.
        for (Map.Entry<tc4revival.aspect.Aspect, Integer> e : known.entrySet()) {
            if (e.getKey().tag().equals(aspectTag)) {
                pool = e.getValue();
                break;
            }
        }
        if (pool == null) {
            return I18n.m_118938_("dalvitor.book.hint.aspect.unfound");
        }
        // A count of zero or below reads the same as an aspect never found.
        if (pool <= 0) {
            return I18n.m_118938_("dalvitor.book.hint.aspect.unfound");
        }
        return I18n.m_118938_("dalvitor.book.hint.aspect.have", pool);
    }

    /** `modid:entity` / `modid.entity` / `entity` 三种输入统一成 {@code entity.<mod>.<name>} 翻译 key。 */
    private static Component translatableEntityName(String id) {
        if (id == null || id.isEmpty()) return Component.m_237113_("?");
        String normalized = id.trim();
        // "minecraft:zombie" becomes entity.minecraft.zombie, "mod.bat" becomes entity.mod.bat,
        // and a bare "zombie" gets the minecraft namespace.
        if (normalized.contains(":")) normalized = normalized.replace(':', '.');
        if (normalized.contains(".")) {
            return Component.m_237115_("entity." + normalized);
        }
        return Component.m_237115_("entity.minecraft." + normalized);
    }

    private static boolean isPlayerCreative() {
        try {
            // No client instance, no player or any runtime failure all count as not creative,
            // which keeps flagged parents filtered.
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc == null ? null : mc.f_91074_;
            return player != null && player.m_150110_().f_35937_;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
