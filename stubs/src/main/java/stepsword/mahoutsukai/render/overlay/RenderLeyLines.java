// Stand-in for Mahou Tsukai: RenderLeyLines, written from the mod's calls.
package stepsword.mahoutsukai.render.overlay;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.potion.ModEffects;

/** Shows the ley lines while the player holds a Fay Sight scroll or has Fay Sight eyes; draws no pixels. */
public class RenderLeyLines {
    /** Whether the last leyRender call showed the ley lines. */
    public static boolean shown;

    public static boolean leyRender(Player player) {
        if (player == null) return shown = false;
        ItemStack held = player.m_21205_();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(held.m_41720_());
        shown = (id != null && id.toString().equals("mahoutsukai:scroll_fay_sight"))
                || player.m_21023_(ModEffects.FAY_SIGHT_EYES.get());
        return shown;
    }
}
