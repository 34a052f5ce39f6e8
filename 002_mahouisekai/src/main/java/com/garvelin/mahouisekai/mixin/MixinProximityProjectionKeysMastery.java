/*
 * Counts Proximity Projection hits toward spell practice. After the library's hit method returns,
 * each hit that it reported as landed by a server-side player goes to SpellPracticeManager as a
 * successful scroll cast under the fixed id 53.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.util.SpellPracticeManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stepsword.mahoutsukai.item.spells.projection.ProximityProjection.ProximityProjectionKeys;

@Mixin(ProximityProjectionKeys.class)
public class MixinProximityProjectionKeysMastery {

    /**
     * The handler's parameters mirror the target method's stack, target and attacker, followed by
     * the returnable callback, which lets it read the hit result.
     */
    @Inject(method = "m_7579_", at = @At("RETURN"))
    private void mahouisekai$recordProximityStrike(ItemStack stack,
                                                   LivingEntity target,
                                                   LivingEntity attacker,
                                                   CallbackInfoReturnable<Boolean> cir) {
        // Runs at RETURN so only hits that m_7579_ reported as landed count. Attackers that are
        // not a ServerPlayer record nothing.
        if (cir.getReturnValue() && attacker instanceof ServerPlayer player) {
            SpellPracticeManager.recordSuccessfulScrollCast(player, 53);
        }
    }
}
