package com.github.dalvitor.client;

import com.github.dalvitor.solver.NoteStats;
import com.github.dalvitor.solver.adapter.Tc4CatalogAdapter;
import com.github.dalvitor.solver.adapter.Tc4NoteAdapter;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import tc4revival.aspect.TCAspects;
import tc4revival.client.ResearchTableScreen;
import tc4revival.research.ResearchNote;

/** 客户端读取当前打开的研究台上的笔记，给选档界面的推荐用。 */
public final class ClientNoteReader {

    private ClientNoteReader() {}

    /** 研究台界面上笔记的盘面统计；未打开研究台或台上没有笔记时为空。 */
    public static Optional<NoteStats.Board> currentStats() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (!(screen instanceof ResearchTableScreen)) return Optional.empty();
        try {
            // Same private field SolveTraceReplay reads: the note the table screen shows.
            Field f = ResearchTableScreen.class.getDeclaredField("note");
            f.setAccessible(true);
            if (!(f.get(screen) instanceof ResearchNote note)) return Optional.empty();
            return Optional.of(NoteStats.of(new Tc4NoteAdapter(note), new Tc4CatalogAdapter(TCAspects.catalog())));
        } catch (ReflectiveOperationException e) {
            return Optional.empty();
        }
    }
}
