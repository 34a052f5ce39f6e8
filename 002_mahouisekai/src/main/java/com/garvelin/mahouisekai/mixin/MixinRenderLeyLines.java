/*
 * Lets the ley-line overlay draw while virtual fey sight is on. Inside leyRender, the player's
 * main-hand lookup is replaced by a fresh stack of the Mahou Tsukai fey sight scroll, so the
 * overlay acts as if that scroll were held.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.client.ClientMagicData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import stepsword.mahoutsukai.render.overlay.RenderLeyLines;

@Mixin(RenderLeyLines.class)
public class MixinRenderLeyLines {

    /**
     * require = 0 lets the game load even if this call is not found in leyRender; the overlay then
     * keeps its usual behaviour.
     */
    @Redirect(
            method = "leyRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;m_21205_()Lnet/minecraft/world/item/ItemStack;"),
            require = 0
    )
    private static ItemStack mahouisekai$useVirtualFeySightScroll(Player player) {
        if (!ClientMagicData.isVirtualFeySightActive()) {
            return player.m_21205_();
        }
        Item fayScroll = ForgeRegistries.ITEMS
                .getValue(new ResourceLocation("mahoutsukai", "scroll_fay_sight"));
        // A null registry result falls back to the real held item.
        return fayScroll == null ? player.m_21205_() : new ItemStack(fayScroll);
    }
}
