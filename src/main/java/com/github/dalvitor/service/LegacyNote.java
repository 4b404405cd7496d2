/*
 * Identifies notes whose key does not parse as a ResourceLocation, and finds or empties the
 * research-note slot in a research table menu. isLegacyKey decides the legacy case. findNoteSlot
 * scans the menu's slots in order for the first research note or unknown research note.
 * consumeNoteSlot and consumeIfLegacy empty that slot by setting it to the empty stack.
 */
package com.github.dalvitor.service;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import tc4revival.content.ResearchTableMenu;
import tc4revival.content.TCItems;

/**
 * 旧版密钥笔记支持：{@code ResearchNote.key} 无法解析为 {@link ResourceLocation} 的笔记。
 * 这类笔记完成时从研究表中直接清掉。
 */
public final class LegacyNote {

    private LegacyNote() {
    }

    /**
     * 该 key 是否为旧版密钥（无法解析为 {@link ResourceLocation}）；{@code null} 返回 false。
     */
    public static boolean isLegacyKey(String key) {
        if (key == null) return false;
        // A null result from m_135820_ is what marks the key as legacy.
        return ResourceLocation.m_135820_(key) == null;
    }

    /**
     * 研究表菜单中首个研究笔记物品所在的槽位。
     *
     * @param menu 研究表菜单。
     * @return 首个笔记槽位；菜单为 {@code null} 或无笔记时返回 empty。
     */
    public static Optional<Slot> findNoteSlot(ResearchTableMenu menu) {
        if (menu == null) return Optional.empty();
        // Slots in f_38839_ are checked in order, and the first note found is returned.
        for (Slot slot : menu.f_38839_) {
            ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_() && isNoteItem(stack)) return Optional.of(slot);
        }
        return Optional.empty();
    }

    /**
     * key 为旧版密钥时清空首个笔记槽。
     *
     * @return 清空了一个槽返回 true；否则 false。
     */
    @Deprecated
    public static boolean consumeIfLegacy(ResearchTableMenu menu, String key) {
        if (menu == null || !isLegacyKey(key)) return false;
        Optional<Slot> noteSlot = findNoteSlot(menu);
        if (noteSlot.isEmpty()) return false;
        noteSlot.get().m_5852_(ItemStack.f_41583_);
        return true;
    }

    /**
     * 清空首个笔记槽并返回该槽；无笔记时返回 empty。
     */
    public static Optional<Slot> consumeNoteSlot(ResearchTableMenu menu) {
        Optional<Slot> noteSlot = findNoteSlot(menu);
        // No legacy check happens here; the caller decides, as handleNoteComplete does.
        noteSlot.ifPresent(slot -> slot.m_5852_(ItemStack.f_41583_));
        return noteSlot;
    }

    /** 是否为研究笔记或未知研究笔记。 */
    private static boolean isNoteItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        return item == TCItems.RESEARCH_NOTES.get() || item == TCItems.UNKNOWN_RESEARCH_NOTES.get();
    }
}
