/*
 * Records a completed Selective Displacement for spell practice. The injection runs just before
 * the packet handler calls EffectUtil.buff. Unless the player's persistent data marks the
 * displacement as virtual, SpellPracticeManager logs a successful scroll cast under id 60.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.util.SpellPracticeManager;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stepsword.mahoutsukai.networking.SelectiveDisplacementPacket;

@Mixin(value = SelectiveDisplacementPacket.class, remap = false)
public class MixinSelectiveDisplacementMastery {

    @Inject(
            method = "handleAbilitySelectiveDisplacement",
            at = @At(value = "INVOKE", target = "Lstepsword/mahoutsukai/util/EffectUtil;buff(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraftforge/registries/RegistryObject;ZI)V")
    )
    private static void mahouisekai$recordCompletedDisplacement(ServerPlayer player, int firstId, int secondId,
                                                               CallbackInfo ci) {
        // m_128471_ reads a boolean tag that is false when the key is absent, so players without
        // the flag are recorded.
        if (!player.getPersistentData().m_128471_("IsekaiVirtualSelectiveDisplacement")) {
            SpellPracticeManager.recordSuccessfulScrollCast(player, 60);
        }
    }
}
