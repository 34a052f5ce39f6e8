// Stand-in for Minecraft 1.20.1: AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
