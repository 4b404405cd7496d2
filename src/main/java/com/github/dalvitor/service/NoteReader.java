/*
 * Finds the research note on a research table by scanning the table's item handler in slot index
 * order. It returns the first research note or unknown research note whose NBT parses to a note
 * with a non-empty grid.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import tc4revival.aspect.AspectCatalog;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.TCItems;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

/** 从研究表读取研究笔记。 */
public final class NoteReader {

    private NoteReader() {
    }

    /** 从表的物品槽取首个网格非空的研究笔记；未找到 → empty。 */
    public static Optional<ResearchNote> readFrom(ResearchTableBlockEntity table, AspectCatalog catalog) {
        if (table == null) return Optional.empty();
        for (int i = 0; i < table.items.getSlots(); i++) {
            ItemStack stack = table.items.getStackInSlot(i);
            // Stacks without a tag are skipped before parsing because there is nothing to read.
            if (stack.m_41619_() || !stack.m_41782_()) continue;
            if (!isResearchNote(stack)) continue;
            try {
                ResearchNoteNbt.ReadResult result = ResearchNoteNbt.read(stack.m_41783_(), catalog);
                // A note with an empty grid is passed over, so a later slot can still supply one.
                if (result.note().isPresent() && !result.note().get().grid().isEmpty()) {
                    return result.note();
                }
            } catch (RuntimeException e) {
                // 该槽 NBT 解析失败，记警告后继续找下一槽。
                DalviTorResearch.LOGGER.warn("[DalviTor] 笔记 NBT 解析失败（slot={}）：{}", i, e.toString());
            }
        }
        return Optional.empty();
    }

    /** 是否为研究笔记或未知研究笔记。 */
    private static boolean isResearchNote(ItemStack stack) {
        return stack.m_150930_(TCItems.RESEARCH_NOTES.get()) || stack.m_150930_(TCItems.UNKNOWN_RESEARCH_NOTES.get());
    }
}
