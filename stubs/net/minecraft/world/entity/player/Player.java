// Stand-in for Minecraft 1.20.1's Player: profile, abilities, inventory and the open container menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    /** The player's own inventory, the menu that is open when no container is. */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu() {};
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = inventoryMenu;

    protected Player(GameProfile profile, Level level) {
        super(profile.getId(), level);
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }
}
