// Stand-in for Mahou Tsukai: ProximityProjectionKeys, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.projection.ProximityProjection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The projected keys weapon: each hit lands and wears the keys down by one use. */
public class ProximityProjectionKeys extends Item {
    public ProximityProjectionKeys() {
        super(new Item.Properties().m_41487_(1));
    }

    /** hurtEnemy: counts the hit on the stack; true = the hit landed. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (target == null || attacker == null) return false;
        stack.m_41784_().m_128405_("hits", stack.m_41784_().m_128451_("hits") + 1);
        return true;
    }
}
