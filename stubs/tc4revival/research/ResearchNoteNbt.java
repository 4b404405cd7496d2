// Replacement for the tc4revival mod's ResearchNoteNbt: a note in a research-note item's NBT tag, read and written.
package tc4revival.research;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import tc4revival.aspect.AspectCatalog;

public final class ResearchNoteNbt {
    private static final String ROOT = "tc_note";

    private ResearchNoteNbt() {}

    /** The note read, and the aspect tags it holds that the catalog does not know (kept in the note). */
    public record ReadResult(Optional<ResearchNote> note, List<String> unknownAspects) {}

    /** Reads the note of an item's tag; a missing tag, a note without a key or with no hexes gives no note. */
    public static ReadResult read(CompoundTag stackTag, AspectCatalog catalog) {
        if (stackTag == null || !stackTag.contains(ROOT)) return new ReadResult(Optional.empty(), List.of());
        CompoundTag root = stackTag.getCompound(ROOT);
        Map<ResearchHex, ResearchNote.Cell> grid = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();
        for (CompoundTag h : root.getList("hexes")) {
            String aspect = h.contains("aspect") ? h.getString("aspect") : null;
            if (aspect != null && catalog.find(aspect).isEmpty()) unknown.add(aspect);
            grid.put(new ResearchHex(h.getInt("q"), h.getInt("r")), new ResearchNote.Cell(aspect, h.getBoolean("anchor")));
        }
        String key = root.getString("key");
        if (key.isEmpty() || grid.isEmpty()) return new ReadResult(Optional.empty(), unknown);
        return new ReadResult(Optional.of(new ResearchNote(key, grid)), unknown);
    }

    /** The item tag holding the note. */
    public static CompoundTag write(ResearchNote note) {
        List<CompoundTag> hexes = new ArrayList<>();
        note.grid().forEach((hex, cell) -> {
            CompoundTag h = new CompoundTag();
            h.putInt("q", hex.q());
            h.putInt("r", hex.r());
            h.putBoolean("anchor", cell.anchor());
            if (cell.aspect() != null) h.putString("aspect", cell.aspect());
            hexes.add(h);
        });
        CompoundTag root = new CompoundTag();
        root.putString("key", note.key());
        root.putBoolean("complete", note.complete());
        root.putList("hexes", hexes);
        CompoundTag stackTag = new CompoundTag();
        stackTag.put(ROOT, root);
        return stackTag;
    }
}
