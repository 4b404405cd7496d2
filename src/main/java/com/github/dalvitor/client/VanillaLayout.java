/*
 * Reads layout numbers from a screen by reflection and derives the panel's scale and top-left
 * origin from them. reflectInt underlies every integer read, trying each candidate field name
 * along the class chain, while scale and rawScale read layoutScale as declared on
 * ResearchTableScreen. originX and originY prefer the stored position fields, then centre the size
 * from effectiveDims (image size divided by scale), and finally centre the 263 design size.
 * checkFieldNameCandidates only inspects the name arrays and reads no screen.
 */
package com.github.dalvitor.client;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import tc4revival.client.ResearchTableScreen;

/**
 * 原生研究表 UI 的反射读取集中处：{@code imageWidth / imageHeight / leftPos / topPos}
 * （AbstractContainerScreen 字段）与 ResearchTableScreen 的 layoutScale。
 *
 * <h3>缩放逻辑</h3>
 * <ul>
 *   <li>{@link #rawScale(Screen)}：<b>原封不动</b>返回反射读出的 layoutScale，
 *       读不到返回 -1，可区分「读到 1.0」与「读不到」。</li>
 *   <li>{@link #scale(Screen)}：只接受 (0, 1] 内的 layoutScale；否则算
 *       min(1, imgW/263, imgH/263)，再兜底 1.0。</li>
 * </ul>
 */
public final class VanillaLayout {

    /** 研究表排版设计尺寸（263x263）。 */
    public static final float DESIGN_SIZE = 263.0F;

    /** SRG 字段名前缀。每组候选名依次为 MCP 名、SRG 名、短混淆名。 */
    private static final String SRG = "f_";

    /**
     * Candidates are tried in array order, so the first name that resolves to an Integer field
     * wins.
     */
    public static final String[] LEFT_POS_NAMES = {"leftPos", SRG + "97735_", "s"};
    public static final String[] TOP_POS_NAMES = {"topPos", SRG + "97736_", "t"};
    public static final String[] IMAGE_W_NAMES = {"imageWidth", SRG + "96543_", "c"};
    public static final String[] IMAGE_H_NAMES = {"imageHeight", SRG + "96544_", "k"};
    public static final String[] SCALE_NAMES = {"layoutScale"};

    private VanillaLayout() {}

    /**
     * 读 layoutScale <b>原值</b>，读不到返回 {@code -1}。
     * 这样合法的 1.0 和读不到能被区分。
     */
    public static float rawScale(Screen screen) {
        try {
            Field f = ResearchTableScreen.class.getDeclaredField("layoutScale");
            f.setAccessible(true);
            Object o = f.get(screen);
            // A screen that is not a ResearchTableScreen makes get throw IllegalArgumentException,
            // which the catch turns into -1; any value that is read is returned unchanged, even
            // outside (0, 1].
            return (o instanceof Float fl) ? fl : -1F;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1F;
        }
    }

    /**
     * 当前渲染缩放。只接受 (0, 1] 内的 layoutScale；否则按图像尺寸反算；再兜底 1.0。
     */
    public static float scale(Screen screen) {
        try {
            Field f = ResearchTableScreen.class.getDeclaredField("layoutScale");
            f.setAccessible(true);
            Object v = f.get(screen);
            // Zero, negative and above-one values are rejected here and fall through to the
            // image-size estimate.
            if (v instanceof Float fl && fl > 0F && fl <= 1F) {
                return fl;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // 继续走图像尺寸回退
        }
        int imgW = reflectInt(screen, IMAGE_W_NAMES, 0);
        int imgH = reflectInt(screen, IMAGE_H_NAMES, 0);
        if (imgW > 0 && imgH > 0) {
            // Example: imageWidth 176 and imageHeight 166 give min(1, 0.669, 0.631) = 0.631, so
            // the smaller ratio decides; images larger than 263 clamp to 1.
            return Math.min(1F, Math.min(imgW / DESIGN_SIZE, imgH / DESIGN_SIZE));
        }
        return 1F;
    }

    /** 当前画面左上角 x（优先读字段，读不到按 scaled 尺寸居中）。 */
    public static int originX(Screen screen) {
        // Integer.MIN_VALUE is the not-found marker, since zero or negative origins can be real
        // values.
        int v = reflectInt(screen, LEFT_POS_NAMES, Integer.MIN_VALUE);
        if (v != Integer.MIN_VALUE) {
            return v;
        }
        int[] dims = effectiveDims(screen);
        if (dims != null) {
            // Centres the effective width within f_96543_; for example 800 and an effective width
            // of 400 give 200.
            return (screen.f_96543_ - dims[0]) / 2;
        }
        float s = scale(screen);
        // Reached only when no positive image size is readable, so scale comes from layoutScale or
        // is 1; with scale 0.5 the design size becomes ceil(526) = 526.
        return (screen.f_96543_ - (int) Math.ceil(DESIGN_SIZE / s)) / 2;
    }

    public static int originY(Screen screen) {
        int v = reflectInt(screen, TOP_POS_NAMES, Integer.MIN_VALUE);
        if (v != Integer.MIN_VALUE) {
            return v;
        }
        int[] dims = effectiveDims(screen);
        if (dims != null) {
            return (screen.f_96544_ - dims[1]) / 2;
        }
        float s = scale(screen);
        return (screen.f_96544_ - (int) Math.ceil(DESIGN_SIZE / s)) / 2;
    }

    /** 图像尺寸除以 scale 后的占用像素；读不到正的图像尺寸时返回 null。 */
    public static int[] effectiveDims(Screen screen) {
        int imgW = reflectInt(screen, IMAGE_W_NAMES, 0);
        int imgH = reflectInt(screen, IMAGE_H_NAMES, 0);
        if (imgW > 0 && imgH > 0) {
            float s = scale(screen);
            // Rounding up keeps the area at least as large as the scaled image; layoutScale 0.5
            // and imageWidth 200 give 400.
            return new int[]{(int) Math.ceil(imgW / s), (int) Math.ceil(imgH / s)};
        }
        return null;
    }

    /** 遍历继承链 + AbstractContainerScreen 静态类型 fallback；都读不到返回 fallback 值。 */
    public static int reflectInt(Screen screen, String[] names, int fallback) {
        // Subclasses are searched before superclasses, and within each class names go in array
        // order; a missing field or non-Integer value moves on to the next candidate.
        for (Class<?> cls = screen.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (String name : names) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    Object v = f.get(screen);
                    if (v instanceof Integer i) {
                        return i;
                    }
                } catch (ReflectiveOperationException ignored) {
                    // 走下一个候选
                } catch (RuntimeException ignored) {
                    // 走下一个候选
                }
            }
        }
        for (String name : names) {
            try {
                Field f = AbstractContainerScreen.class.getDeclaredField(name);
                f.setAccessible(true);
                // If the screen is not an AbstractContainerScreen, get throws
                // IllegalArgumentException, which is caught, so the caller's fallback is returned.
                Object v = f.get(screen);
                if (v instanceof Integer i) {
                    return i;
                }
            } catch (ReflectiveOperationException ignored) {
                // 继续
            } catch (RuntimeException ignored) {
                // 继续
            }
        }
        return fallback;
    }

    /**
     * 逐个检查候选字段名列表的<b>格式合法性</b>：至少两个、不能是空白、不能重复、
     * 必须含混淆名。<b>不</b>真正反射去读字段。
     *
     * @return 失败时的描述字符串；全部通过返回 {@code null}
     */
    public static String checkFieldNameCandidates() {
        String p;
        // Groups are checked in a fixed order and the first failing group's message is returned;
        // SCALE_NAMES is not checked here.
        if ((p = checkGroup("leftPos", LEFT_POS_NAMES)) != null) return p;
        if ((p = checkGroup("topPos", TOP_POS_NAMES)) != null) return p;
        if ((p = checkGroup("imageWidth", IMAGE_W_NAMES)) != null) return p;
        if ((p = checkGroup("imageHeight", IMAGE_H_NAMES)) != null) return p;
        return null;
    }

    private static String checkGroup(String label, String[] names) {
        // The layoutScale label is exempt from both the two-name rule and the rule below requiring
        // a name that starts with f_ or is one or two lowercase letters.
        if (names.length < 2 && !"layoutScale".equals(label)) {
            return label + " 的候选名只有一个 —— 必须同时覆盖 MCP 名和混淆名";
        }
        Set<String> seen = new HashSet<>();
        for (String n : names) {
            if (n == null || n.isBlank()) {
                return label + " 的候选名里有空串";
            }
            // Set.add returns false on a repeat, so the first duplicated name is reported.
            if (!seen.add(n)) {
                return label + " 的候选名有重复：" + n + " —— 混淆名很可能被打错了（1.0.11b 就栽在这）";
            }
        }
        // 至少要有一个 f_ 开头（或长度 ≤2 的小写混淆名）
        boolean hasObf = false;
        for (String n : names) {
            if (n.startsWith("f_") || (n.length() <= 2 && n.matches("[a-z]+"))) {
                hasObf = true;
                break;
            }
        }
        if (!hasObf && !"layoutScale".equals(label)) {
            return label + " 的候选名里缺少混淆名 —— 生产环境读不到字段";
        }
        return null;
    }
}
