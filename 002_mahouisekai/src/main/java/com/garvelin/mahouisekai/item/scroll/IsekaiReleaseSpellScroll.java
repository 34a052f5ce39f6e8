/*
 * Scroll that casts only from m_5551_, after turning remainingTicks into ticks held. m_7203_ calls
 * player.m_6672_ unconditionally and checks neither mana nor spell. A hold shorter than
 * FULL_CHARGE_TICKS sends a message and neither dispatches the spell nor touches the stack. A full
 * hold dispatches through ScrollCastContext as a completed cast. On success it calls m_41774_(1),
 * unless m_7500_ is true for the player.
 */
package com.garvelin.mahouisekai.item.scroll;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.item.spells.SpellScroll;

public class IsekaiReleaseSpellScroll extends SpellScroll implements IsekaiScrollSpell {
    /**
     * The minimum number of held ticks, compared against 72000 minus remainingTicks.
     */
    public static final int FULL_CHARGE_TICKS = 20;

    private final int spellId;

    public IsekaiReleaseSpellScroll(String englishName, int spellId) {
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
        // No cast happens here, so every caller gets the m_19096_ holder.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity livingEntity, int remainingTicks) {
        if (level.m_5776_() || !(livingEntity instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Releasing at 71990 remaining gives 10 ticks, below 20, so only the message is sent. At
        // 71975 remaining it gives 25, and the spell is dispatched.
        int usedTicks = this.m_8105_(stack) - remainingTicks;
        if (usedTicks < FULL_CHARGE_TICKS) {
            serverPlayer.m_5661_(Component.m_237115_("message.mahouisekai.scroll_not_fully_charged"), true);
            return;
        }

        boolean success = ScrollCastContext.execute(serverPlayer, spellId, true);
        if (success && !serverPlayer.m_7500_()) {
            stack.m_41774_(1);
        }
    }
}
