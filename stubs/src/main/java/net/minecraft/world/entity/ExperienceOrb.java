// Stand-in for Minecraft 1.20.1: ExperienceOrb, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

/** An orb worth some experience; a touching player gets it after PlayerXpEvent.PickupXp (cancel = not taken). */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.STANDIN_EXPERIENCE_ORB, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** getValue */
    public int m_20801_() { return value; }

    @Override
    protected void m_7378_(CompoundTag tag) { value = tag.m_128451_("Value"); }

    /** playerTouch */
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this))) return;
        player.m_6756_(value);
        m_146870_();
    }
}
