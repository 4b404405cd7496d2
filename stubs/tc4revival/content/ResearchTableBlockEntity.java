// Replacement for the tc4revival mod's ResearchTableBlockEntity: the research table's slots (scribing tools, note)
// and the two things a player does on it: place an aspect on the note, combine two aspects.
package tc4revival.content;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import tc4revival.aspect.Aspect;
import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

public class ResearchTableBlockEntity {
    /** Slot 0 holds the scribing tools, slot 1 the note. */
    public static final int NOTE_SLOT = 1;

    public final ItemStackHandler items = new ItemStackHandler(2);

    public enum Action { PLACE, COMBINE }

    /** True only when the action changed the table or the player's knowledge. */
    public boolean act(ServerPlayer player, Action action, int q, int r, String a, String b) {
        KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
        UUID id = player.m_20148_();
        return action == Action.PLACE ? place(data, id, q, r, a) : combine(data, id, a, b);
    }

    /** A free hex of an unfinished note, an aspect the player knows and holds a point of; the point is spent. */
    private boolean place(KnowledgeSavedData data, UUID id, int q, int r, String tag) {
        AspectCatalog catalog = TCAspects.catalog();
        ItemStack stack = items.getStackInSlot(NOTE_SLOT);
        Optional<ResearchNote> read = ResearchNoteNbt.read(stack.m_41783_(), catalog).note();
        Optional<Aspect> aspect = catalog.find(tag);
        if (read.isEmpty() || aspect.isEmpty() || read.get().complete()) return false;
        ResearchNote note = read.get();
        ResearchHex hex = new ResearchHex(q, r);
        ResearchNote.Cell cell = note.grid().get(hex);
        if (cell == null || cell.anchor() || cell.occupied()) return false;
        boolean spent = data.update(id, k -> k, k -> {
            if (!k.knows(aspect.get()) || k.pool(aspect.get()) < 1) return false;
            k.addPoints(tag, -1);
            return true;
        });
        if (!spent) return false;
        ItemStack written = stack.m_41777_();
        CompoundTag tag0 = ResearchNoteNbt.write(note.with(hex, new ResearchNote.Cell(tag, false)));
        written.setTag(tag0);
        items.setStackInSlot(NOTE_SLOT, written);
        return true;
    }

    /** One point of each known component spent, one point of their compound gained (and discovered). */
    private boolean combine(KnowledgeSavedData data, UUID id, String a, String b) {
        AspectCatalog catalog = TCAspects.catalog();
        Optional<Aspect> compound = catalog.compoundOf(a, b);
        if (compound.isEmpty()) return false;
        Aspect first = catalog.require(a);
        Aspect second = catalog.require(b);
        return data.update(id, k -> k, k -> {
            if (!k.knows(first) || !k.knows(second) || k.pool(first) < 1 || k.pool(second) < 1) return false;
            k.addPoints(a, -1);
            k.addPoints(b, -1);
            k.addPoints(compound.get().tag(), 1);
            k.discover(compound.get());
            return true;
        });
    }
}
