/*
 * Single-use scroll that casts straight from m_7203_. The spell goes through ScrollCastContext
 * with isPressed true and counts as a completed cast. Only a successful dispatch leads to
 * m_41774_(1), which is skipped when m_7500_ is true, followed by m_21011_ on the hand.
 */
package com.garvelin.mahouisekai.item.scroll;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.item.spells.SpellScroll;

public class IsekaiSpellScroll extends SpellScroll implements IsekaiScrollSpell {
    private final int spellId;

    public IsekaiSpellScroll(String englishName, int spellId) {
        super(englishName);
        this.spellId = spellId;
    }

    @Override
    public int getSpellId() {
        return spellId;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // If level.m_5776_() is true, the user is not a ServerPlayer, or the dispatch fails, the
        // stack comes back unchanged in an m_19098_ holder.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            boolean success = ScrollCastContext.execute(serverPlayer, spellId, true);
            if (success) {
                if (!player.m_7500_()) {
                    stack.m_41774_(1);
                }
                player.m_21011_(hand, true);
                return InteractionResultHolder.m_19096_(stack);
            }
        }

        return InteractionResultHolder.m_19098_(stack);
    }
}
