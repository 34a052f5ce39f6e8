// Stand-in for Minecraft 1.20.1: WorldBorder, written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border centred on 0,0; the default size is the game's 59,999,968 blocks. */
public class WorldBorder {
    private double size = 5.9999968E7D;

    public boolean m_61937_(BlockPos pos) {
        double h = size / 2;
        return pos.m_123341_() + 1 > -h && pos.m_123341_() < h && pos.m_123343_() + 1 > -h && pos.m_123343_() < h;
    }

    public boolean m_61935_(AABB box) {
        double h = size / 2;
        return box.f_82291_ > -h && box.f_82288_ < h && box.f_82293_ > -h && box.f_82290_ < h;
    }
}
