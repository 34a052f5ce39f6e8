// Stand-in for Minecraft 1.20.1: Abilities, written from the mod's calls.
package net.minecraft.world.entity.player;

/** What the game mode allows the player. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
