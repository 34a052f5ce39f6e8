// Stand-in for Minecraft 1.20.1: ItemEntity, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack: despawns after 6000 ticks unless made lasting, picked up by players when its delay is 0. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.STANDIN_ITEM, level);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        m_146922_(random.m_188501_() * 360.0F);
        m_20334_(random.m_188500_() * 0.2D - 0.1D, 0.2D, random.m_188500_() * 0.2D - 0.1D);
        item = stack;
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }

    /** setItem */
    public void m_32045_(ItemStack stack) { item = stack; }

    /** Makes the item last: it no longer ages toward despawning. */
    public void m_32060_() { unlimitedLifetime = true; }

    /** Lets players pick it up at once. */
    public void m_32061_() { pickupDelay = 0; }

    public void m_32010_(int ticks) { pickupDelay = ticks; }

    public int standinAge() { return age; }

    @Override
    public Component m_7755_() { return item.m_41619_() ? super.m_7755_() : item.m_41786_(); }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!unlimitedLifetime && ++age >= LIFETIME) m_146870_();
    }

    /** playerTouch: moves the stack into the player's inventory when allowed. */
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || pickupDelay > 0 || item.m_41619_() || m_213877_()) return;
        int before = item.m_41613_();
        if (player.m_150109_().m_36054_(item) || item.m_41613_() < before) {
            if (item.m_41619_()) m_146870_();
        }
    }
}
