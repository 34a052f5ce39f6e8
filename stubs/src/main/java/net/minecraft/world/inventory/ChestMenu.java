// Stand-in for Minecraft 1.20.1: ChestMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;
    private final int rows;

    public ChestMenu(int id, Inventory playerInventory, Container container, int rows) {
        // Unlike Minecraft, this adds no slots, skips the size check and never calls startOpen.
        super(id);
        this.playerInventory = playerInventory;
        this.container = container;
        this.rows = rows;
    }

    /** A three-row chest menu over the container. */
    public static ChestMenu m_39237_(int id, Inventory playerInventory, Container container) {
        return new ChestMenu(id, playerInventory, container, 3);
    }

    public Inventory playerInventory() { return playerInventory; }
}
