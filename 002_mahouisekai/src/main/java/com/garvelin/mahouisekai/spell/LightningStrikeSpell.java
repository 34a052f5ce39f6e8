/*
 * Calls down lightning bolts scattered around the block the caster's ray hits within 50 blocks. A
 * miss cancels the cast with false. A pending echo flag is consumed here, and it doubles the bolts
 * and widens the scatter for this cast.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LightningStrikeSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        BlockHitResult hitResult = (BlockHitResult) player.m_19907_(50.0d, 0.0f, false);
        if (hitResult.m_6662_() == HitResult.Type.MISS) return false;
        int boltCount = 3;
        double spread = 4.0;
        // Removing the key keeps a single echo from boosting more than one cast.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            boltCount = 6;
            spread = 7.0;
            MagicEchoSpell.triggerEchoVisuals(player);
        }
        for (int i = 0; i < boltCount; i++) {
            LightningBolt lightning = (LightningBolt) EntityType.f_20465_.m_20615_(level);
            // A null bolt is skipped, but the cast still returns true.
            if (lightning != null) {
                // Each bolt is offset on x and z by (r - 0.5) * spread, with a fresh r per axis
                // from level.f_46441_, and with no y offset. The echoed spread of 7.0 therefore
                // scatters bolts wider than the base 4.0.
                lightning.m_20219_(Vec3.m_82539_(hitResult.m_82425_()).m_82520_((level.f_46441_.m_188500_() - 0.5d) * spread, 0.0d, (level.f_46441_.m_188500_() - 0.5d) * spread));
                level.m_7967_(lightning);
            }
        }
        return true;
    }
    @Override public int getManaCost() { return 800; }
    @Override public int getCooldownTicks() { return 600; }
    @Override public int getRequiredLevel() { return 40; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.lightning_strike"; }
    @Override public String getIconItemPath() { return "minecraft:lightning_rod"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
