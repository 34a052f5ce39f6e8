// Stand-in for Minecraft 1.20.1: TooltipComponent, written from the mod's calls.
package net.minecraft.world.inventory.tooltip;

/** Extra picture data a tooltip may carry; the mod only passes Optional.empty(). */
public interface TooltipComponent {
}
