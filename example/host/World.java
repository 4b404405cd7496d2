// The host example's world file: the player, their aspect points and research, the notes, and the research book.
package host;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import tc4revival.content.TCItems;
import tc4revival.research.ResearchCatalog;
import tc4revival.research.ResearchDefinition;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

record World(PlayerData player, Map<String, Integer> aspects, List<String> research, List<NoteData> notes,
             Integer onTable, List<Integer> inHands, List<BookEntry> book) {

    record PlayerData(String name, int op, boolean creative) {}

    record Hex(int q, int r, String aspect) {}

    /** A note: its research key, the radius of its hex board, its printed anchors and its holes. */
    record NoteData(String key, int radius, List<Hex> anchors, List<Hex> holes) {
        ResearchNote toNote() {
            Map<ResearchHex, ResearchNote.Cell> grid = new LinkedHashMap<>();
            for (int q = -radius; q <= radius; q++) {
                for (int r = -radius; r <= radius; r++) {
                    if (Math.abs(q + r) <= radius) grid.put(new ResearchHex(q, r), new ResearchNote.Cell(null, false));
                }
            }
            if (holes != null) holes.forEach(h -> grid.remove(new ResearchHex(h.q(), h.r())));
            anchors.forEach(a -> grid.put(new ResearchHex(a.q(), a.r()), new ResearchNote.Cell(a.aspect(), true)));
            return new ResearchNote(key, grid);
        }
    }

    /** A research of the book: parents, aspect cost, place, and the items, scans or aspects that unlock it. */
    record BookEntry(String key, List<String> parents, List<String> parentsAny, Map<String, Integer> aspects,
                     int x, int y, List<String> items, List<String> scans, List<String> unlockAspects) {
        ResearchDefinition toDefinition() {
            return new ResearchDefinition(key, orEmpty(parents), orEmpty(parentsAny), List.of(),
                    aspects == null ? Map.of() : aspects, EnumSet.noneOf(ResearchDefinition.Flag.class),
                    new ResearchDefinition.Triggers(
                            Optional.ofNullable(items).map(l -> l.stream().map(i -> new ResearchDefinition.Stack(new ResearchDefinition.ItemKey(i))).toList()),
                            Optional.ofNullable(scans), Optional.ofNullable(unlockAspects)),
                    x, y);
        }
    }

    private static <T> List<T> orEmpty(List<T> l) { return l == null ? List.of() : l; }

    static World read(Path file) throws IOException {
        return new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), World.class);
    }

    ResearchCatalog catalog() { return new ResearchCatalog(orEmpty(book).stream().map(BookEntry::toDefinition).toList()); }

    /** Note i of the file written on a research-note item, or nothing for an index out of the list. */
    ItemStack noteStack(Integer i) {
        if (i == null || i < 0 || i >= orEmpty(notes).size()) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(TCItems.RESEARCH_NOTES.get());
        stack.setTag(ResearchNoteNbt.write(notes.get(i).toNote()));
        return stack;
    }
}
