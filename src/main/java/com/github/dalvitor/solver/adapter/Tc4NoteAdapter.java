/*
 * Converts a ResearchNote grid into an unmodifiable map from hex coordinates to CellView,
 * classifying each cell once at construction. Classification checks negative first, then anchor,
 * then occupied, so a negative anchor cell becomes blocked. The negative check uses a method
 * looked up by reflection once per class load, and falls back to false when the method is absent
 * or the call fails.
 */
package com.github.dalvitor.solver.adapter;

import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.NoteView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;

/** 把 ResearchNote 铺成 core 的 NoteView：negative 格为 blocked，锚格为 anchor，占用的非锚格为 fixed，其余 free。 */
public final class Tc4NoteAdapter implements NoteView {
    // ResearchNote.Cell 未必有 negative() 方法，故用反射探测，无则为 null。
    private static final Method NEGATIVE_PROBE = probeNegative();
    private final Map<HexCoord, CellView> cells;

    private static Method probeNegative() {
        try { return ResearchNote.Cell.class.getMethod("negative"); }
        catch (NoSuchMethodException e) { return null; } // 无该方法 → isNegative 恒 false
    }
    private static boolean isNegative(ResearchNote.Cell cell) {
        if (NEGATIVE_PROBE == null) return false;
        try { return Boolean.TRUE.equals(NEGATIVE_PROBE.invoke(cell)); }
        catch (ReflectiveOperationException | RuntimeException e) { return false; } // 调用异常时视为非 negative
    }

    public Tc4NoteAdapter(ResearchNote note) {
        Map<HexCoord, CellView> m = new HashMap<>();
        Map<ResearchHex, ResearchNote.Cell> grid = note.grid();
        if (grid != null) for (Map.Entry<ResearchHex, ResearchNote.Cell> e : grid.entrySet()) {
            // Only q and r are copied from each ResearchHex key; a null grid leaves the map empty.
            HexCoord k = new HexCoord(e.getKey().q(), e.getKey().r());
            m.put(k, toCellView(e.getValue()));
        }
        this.cells = Collections.unmodifiableMap(m);
    }

    @Override public Map<HexCoord, CellView> cells() { return cells; }

    /** ResearchNote.Cell → CellView。 */
    private static CellView toCellView(ResearchNote.Cell cell) {
        // A null cell value is treated as free.
        if (cell == null) return CellView.free();
        if (isNegative(cell)) return CellView.blocked(cell.aspect());
        if (cell.anchor()) return CellView.anchor(cell.aspect());
        // A cell that is neither negative, anchor nor occupied becomes free, and its aspect is
        // dropped.
        return cell.occupied() ? CellView.fixed(cell.aspect()) : CellView.free();
    }
}
