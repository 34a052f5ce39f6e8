/*
 * Changes how mana is drained for scroll casts and for players with m_7500_ set. The hook on the
 * four-argument drainMana applies to server players holding or using both a SpellScroll and an
 * item from the mahoutsukai namespace. It charges an effective cost from MagicUtil and reports the
 * requested amount. The hook on the seven-argument overload returns the clamped amount without
 * draining for m_7500_ players. Both hooks cancel the original method only in those cases.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.item.spells.SpellScroll;

@Mixin(value = PlayerManaManager.class, remap = false)
public abstract class MixinPlayerManaManager {
    @Inject(
        method = "drainMana(Lnet/minecraft/world/entity/player/Player;IZZ)I",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void mahouisekai$physicalScrollRules(Player player, int amount, boolean noGems, boolean noBatteries,
                                                        CallbackInfoReturnable<Integer> cir) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        var usedItemId = ForgeRegistries.ITEMS.getKey(player.m_21211_().m_41720_());
        // The item in use is tested first, then the main hand, then the off hand. One match is
        // enough.
        boolean isMahou = usedItemId != null && usedItemId.m_135827_().equals("mahoutsukai");

        if (!isMahou) {
            var mainHandId = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
            isMahou = mainHandId != null && mainHandId.m_135827_().equals("mahoutsukai");
        }

        if (!isMahou) {
            var offHandId = ForgeRegistries.ITEMS.getKey(player.m_21206_().m_41720_());
            isMahou = offHandId != null && offHandId.m_135827_().equals("mahoutsukai");
        }

        if (!isMahou) {
            return;
        }

        // This is tested separately from the namespace check, so the SpellScroll may sit in a
        // different slot from the matching item.
        boolean isScrollCasting =
            player.m_21211_().m_41720_() instanceof SpellScroll
                || player.m_21205_().m_41720_() instanceof SpellScroll
                || player.m_21206_().m_41720_() instanceof SpellScroll;

        if (!isScrollCasting) {
            return;
        }

        if (player.m_7500_()) {
            // Negative amounts are clamped, so an amount of -5 reports 0.
            cir.setReturnValue(Math.max(0, amount));
            return;
        }

        int manaCost = MagicUtil.getEffectiveManaCost(serverPlayer, amount);
        // The effective cost is drained through another drainMana overload, yet the caller still
        // gets the requested amount. For example, amount 100 with an effective cost of 80 returns
        // 100 once 80 is drained.
        int drained = PlayerManaManager.drainMana(player, manaCost, noGems, noBatteries, true, false);
        if (drained == manaCost) {
            cir.setReturnValue(amount);
        } else {
            MagicUtil.sendManaMsg(serverPlayer,
                Component.m_237110_("message.mahouisekai.not_enough_mana", manaCost));
            // Any shortfall reports 0 to the caller, after a message naming the effective cost.
            cir.setReturnValue(0);
        }
    }

    @Inject(
        method = "drainMana(Lnet/minecraft/world/entity/player/Player;IZZZZZ)I",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void mahouisekai$creativeMana(Player player, int amount, boolean unused1, boolean unused2,
                                                 boolean unused3, boolean unused4, boolean unused5,
                                                 CallbackInfoReturnable<Integer> cir) {
        // Null players and players without m_7500_ run the original method.
        if (player == null || !player.m_7500_()) {
            return;
        }

        cir.setReturnValue(Math.max(0, amount));
    }
}
