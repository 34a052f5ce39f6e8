/*
 * Credits physical mastery for scroll casts. The doSpell call inside SpellScroll.shouldConsume is
 * replaced by one that still runs the spell and reports each success by a server-side player to
 * MahouPhysicalMasteryHandler with the scroll. It then hands back the unchanged result, so
 * consumption works as before.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.util.MahouPhysicalMasteryHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.item.spells.SpellScroll;

@Mixin(value = SpellScroll.class, remap = false)
public abstract class MixinSpellScrollMastery {

    @Redirect(
            method = "shouldConsume",
            at = @At(
                    value = "INVOKE",
                    target = "Lstepsword/mahoutsukai/item/spells/SpellScroll;doSpell(Lnet/minecraft/world/entity/player/Player;Lstepsword/mahoutsukai/capability/scrollmahou/IScrollMahou;)Z"
            ),
            remap = false
    )
    private boolean mahouisekai$recordSuccessfulPhysicalCast(SpellScroll scroll, Player player, IScrollMahou scrollMahou) {
        // A redirect replaces the call, so the spell runs only because it is invoked here; without
        // this line, scrolls cast through shouldConsume would do nothing.
        boolean success = scroll.doSpell(player, scrollMahou);
        if (success && player instanceof ServerPlayer serverPlayer) {
            MahouPhysicalMasteryHandler.recordScrollCast(serverPlayer, scroll);
        }
        return success;
    }
}
