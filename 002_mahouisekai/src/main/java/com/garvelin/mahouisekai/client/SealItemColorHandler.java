/*
 * Registers a client color function for the seal item on the mod event bus. The function reads a
 * rank from the stack's tag, picks a base RGB for that rank, and scales it by a time-driven pulse,
 * so the item glows and fades. Only tint index 0 is colored.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.item.registry.ModItems;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SealItemColorHandler {
    private SealItemColorHandler() {
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(SealItemColorHandler::colorForStack, (ItemLike) ModItems.SEAL_OF_REBIRTH.get());
    }

    private static int colorForStack(ItemStack stack, int tintIndex) {
        if (tintIndex != 0) {
            // Other tint layers return white so they keep the texture's own colors.
            return 0xFFFFFF;
        }

        CompoundTag tag = stack.m_41783_();
        // A stack without a tag uses rank 8, which falls to the default gold, as does any rank
        // outside 0..7, negatives included.
        int rank = tag == null ? 8 : tag.m_128451_("IsekaiSealFromRank");
        int base = switch (rank) {
            case 0 -> 0x9AA3B3;
            case 1 -> 0xF2F7FF;
            case 2 -> 0x39FF79;
            case 3 -> 0x4B7DFF;
            case 4 -> 0x00D9F2;
            case 5 -> 0xFF4242;
            case 6 -> 0xB94CFF;
            case 7 -> 0xFF3FCE;
            default -> 0xFFB300;
        };

        // Brightness pulses over time between 55% and 100% of the base color.
        double wave = Math.sin(Util.m_137550_() / 310.0D) * 0.5D + 0.5D;
        double pulse = 0.55D + 0.45D * wave;
        // pulse never exceeds 1, so min only guards the top. The cast truncates: base 0xFF4242 at
        // pulse 0.55 gives red 140 and green 36.
        int red = Math.min(255, (int) (((base >> 16) & 0xFF) * pulse));
        int green = Math.min(255, (int) (((base >> 8) & 0xFF) * pulse));
        int blue = Math.min(255, (int) ((base & 0xFF) * pulse));
        // The packed result carries no alpha byte.
        return (red << 16) | (green << 8) | blue;
    }
}
