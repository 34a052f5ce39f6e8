/*
 * Scroll that casts a spell in two halves. m_7203_ dispatches the spell through ScrollCastContext
 * with isPressed true, and m_5551_ dispatches it again with isPressed false. Only the second half
 * records a completed cast. That half also calls m_41774_(1) on the stack, but only on success and
 * only when m_7500_ is false for the player. A failed press or release leaves the stack as it was.
 */
package com.garvelin.mahouisekai.item.scroll;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.item.spells.SpellScroll;

public class IsekaiHoldSpellScroll extends SpellScroll implements IsekaiScrollSpell {
    private final int spellId;

    public IsekaiHoldSpellScroll(String englishName, int spellId) {
        super(englishName);
        this.spellId = spellId;
    }

    @Override
    public int getSpellId() {
        return spellId;
    }

    @Override
    public int getInitialManaCost() {
        return 0;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Casting runs only when level.m_5776_() is false and the user is a ServerPlayer. Every
        // other call falls through to the m_19098_ result.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            // completesPhysicalCast is false, so the press half records no practice; the m_5551_
            // call below records it.
            boolean success = ScrollCastContext.execute(serverPlayer, spellId, true, false);
            if (success) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(stack);
            }
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity livingEntity, int remainingTicks) {
        if (!level.m_5776_() && livingEntity instanceof ServerPlayer serverPlayer) {
            boolean success = ScrollCastContext.execute(serverPlayer, spellId, false, true);
            if (success && !serverPlayer.m_7500_()) {
                stack.m_41774_(1);
            }
        }
    }
}
