/*
 * After MTConfig.bakeConfigServer() finishes, this hook overwrites MAX_MANA_CAP with 500000,
 * replacing whatever the baked server config set.
 */
package com.garvelin.mahouisekai.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stepsword.mahoutsukai.config.MTConfig;

@Mixin(value = MTConfig.class, remap = false)
public abstract class MixinMTConfig {
    @Inject(
        method = "bakeConfigServer()V",
        at = @At("RETURN"),
        remap = false
    )
    private static void mahouisekai$raiseManaCap(CallbackInfo ci) {
        MTConfig.MAX_MANA_CAP = 500000;
    }
}
