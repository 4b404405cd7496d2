// Replacement for the tc4revival mod's ResearchTableMenu: the menu of an open research table, its slots views of
// the table's items.
package tc4revival.content;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class ResearchTableMenu extends AbstractContainerMenu {
    private final ResearchTableBlockEntity table;

    public ResearchTableMenu(ResearchTableBlockEntity table) {
        this.table = table;
        for (int i = 0; i < table.items.getSlots(); i++) {
            int slot = i;
            addSlot(new Slot(() -> table.items.getStackInSlot(slot), s -> table.items.setStackInSlot(slot, s)));
        }
    }

    public ResearchTableBlockEntity table() { return table; }
}
