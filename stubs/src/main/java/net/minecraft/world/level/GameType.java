// Stand-in for Minecraft 1.20.1: GameType, written from the mod's calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String m_46405_() { return name; }

    /** byName: the mode for "creative" etc., or the fallback. */
    public static GameType m_46402_(String name, @Nullable GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }

    public boolean m_46408_() { return this == CREATIVE; }

    /** Sets what this mode allows. */
    public void m_46398_(net.minecraft.world.entity.player.Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        abilities.flying = this == SPECTATOR || (abilities.flying && abilities.mayfly);
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
    }
}
