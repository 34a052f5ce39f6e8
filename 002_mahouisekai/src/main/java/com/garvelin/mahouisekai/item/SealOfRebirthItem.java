/*
 * Builds an item whose stack tag records a rank step. Both factories clamp a source rank to 0..7
 * and store a destination one higher, and createFor also stores a level requirement that
 * TitleProgression works out for a given player. Using the item in hand only sends a message on
 * the server side. The tooltip reads the same tag keys back to show the destination title and the
 * requirement, or shows an unbound line when the destination key is absent.
 */
package com.garvelin.mahouisekai.item;

import com.garvelin.mahouisekai.util.TitleProgression;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SealOfRebirthItem extends Item {
    /**
     * These keys are written by the factories and read by the tooltip, so renaming one leaves the
     * data on existing stacks unreadable by the tooltip.
     */
    public static final String FROM_RANK_TAG = "IsekaiSealFromRank";
    public static final String TO_RANK_TAG = "IsekaiSealToRank";
    public static final String XP_REQUIREMENT_TAG = "IsekaiSealXpRequirement";

    public SealOfRebirthItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    /**
     * Starts from the player's current rank, so a rank 3 player gets a 3 to 4 seal. It then adds
     * the requirement key, which only this factory writes.
     */
    public static ItemStack createFor(Player player, Item sealItem) {
        int current = TitleProgression.getRank(player);
        ItemStack stack = createCreativeVariant(current, sealItem);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(XP_REQUIREMENT_TAG, TitleProgression.requiredSealCraftLevel(player));
        return stack;
    }

    /**
     * Stacks made here carry no requirement key, so their tooltip shows the dynamic level line
     * instead of a number.
     */
    public static ItemStack createCreativeVariant(int fromRank, Item sealItem) {
        ItemStack stack = new ItemStack(sealItem);
        CompoundTag tag = stack.m_41784_();
        // The clamp keeps the destination between 1 and 8. For example, 12 becomes 7 to 8, and -2
        // becomes 0 to 1.
        int boundedRank = Math.max(0, Math.min(7, fromRank));
        tag.m_128405_(FROM_RANK_TAG, boundedRank);
        tag.m_128405_(TO_RANK_TAG, boundedRank + 1);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The message goes out only on the server side and only to a ServerPlayer. The held stack
        // is returned unchanged on either side.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("message.mahouisekai.rebirth_seal_requires_circle"), true);
        }
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tag may be null here, unlike in the factories, so it is checked before any read.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TO_RANK_TAG)) {
            tooltip.add(Component.m_237110_("tooltip.mahouisekai.rebirth_seal.destination", Component.m_237115_(TitleProgression.titleForRank(tag.m_128451_(TO_RANK_TAG))))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            if (tag.m_128441_(XP_REQUIREMENT_TAG)) {
                tooltip.add(Component.m_237110_("tooltip.mahouisekai.rebirth_seal.level", tag.m_128451_(XP_REQUIREMENT_TAG))
                        .m_130940_(ChatFormatting.GOLD));
            } else {
                tooltip.add(Component.m_237115_("tooltip.mahouisekai.rebirth_seal.level_dynamic")
                        .m_130940_(ChatFormatting.GOLD));
            }
        } else {
            tooltip.add(Component.m_237115_("tooltip.mahouisekai.rebirth_seal.unbound").m_130940_(ChatFormatting.GRAY));
        }
        // The 10000 is a fixed argument and is not read from the stack tag.
        tooltip.add(Component.m_237110_("tooltip.mahouisekai.rebirth_seal.mana", 10000)
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mahouisekai.rebirth_seal.ritual")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.mahouisekai.rebirth_seal.recipe")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
