/*
 * Computes 64-bit FNV-1a hashes over a tag-to-quantity map or over a tag set, and collects the
 * tags whose pool is positive. Both hashes walk the tags in sorted order, so maps or sets with
 * equal contents hash equally whatever their insertion order.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 知识池 / 要素集的指纹：确定性 64 位 FNV-1a 哈希，按 tag 升序散列，与插入顺序无关。
 */
public final class KnowledgeFingerprint {

    private KnowledgeFingerprint() {
    }

    /** FNV-1a 64-bit basis。 */
    private static final long FNV_BASIS = 0xcbf29ce484222325L;
    /** FNV-1a 64-bit prime。 */
    private static final long FNV_PRIME = 0x100000001b3L;

    /**
     * 知识池指纹：散列条目数，再按 tag 升序散列每个 tag 的字符与存量。
     *
     * @param heldAspects tag → 存量。
     */
    public static long of(Map<String, Integer> heldAspects) {
        long h = FNV_BASIS;
        // The entry count is mixed in before any tag.
        h ^= heldAspects.size();
        h *= FNV_PRIME;
        // The TreeSet copy sorts tags in natural String order.
        for (String tag : new TreeSet<>(heldAspects.keySet())) {
            for (int i = 0; i < tag.length(); i++) {
                // Each char is mixed in as its 16-bit value, with one multiply per char.
                h ^= tag.charAt(i);
                h *= FNV_PRIME;
            }
            int qty = heldAspects.getOrDefault(tag, 0);
            // The int is sign-extended to long before the XOR, so a quantity of -1 flips all 64
            // bits.
            h ^= qty;
            h *= FNV_PRIME;
        }
        return h;
    }

    /**
     * 要素集指纹：不含存量，只按 tag 升序散列。
     */
    public static long ofSet(Set<String> tags) {
        long h = FNV_BASIS;
        // The size prefix gives {"ab"} and {"a", "b"} different starting states, since their
        // characters are hashed with no separator.
        h ^= tags.size();
        h *= FNV_PRIME;
        for (String tag : new TreeSet<>(tags)) {
            for (int i = 0; i < tag.length(); i++) {
                h ^= tag.charAt(i);
                h *= FNV_PRIME;
            }
        }
        return h;
    }

    /**
     * 返回存量大于 0 的要素 tag；任一参数为 {@code null} 时返回空集。
     */
    public static Set<String> heldTags(KnowledgeView knowledge, List<Aspect> allAspects) {
        Set<String> out = new LinkedHashSet<>();
        if (knowledge == null || allAspects == null) return out;
        for (Aspect a : allAspects) {
            int qty;
            try {
                qty = knowledge.pool(a);
            } catch (RuntimeException ignored) {
                continue; // 读不到存量的要素跳过
            }
            // Zero and negative pools are left out; the result keeps the order of allAspects.
            if (qty > 0) out.add(a.tag());
        }
        return out;
    }
}
