// Stand-in for Mahou Tsukai: RenderSelectedEntity, written from the mod's calls.
package stepsword.mahoutsukai.render.overlay;

import java.util.HashSet;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.util.Utils;

/** Outlines the entity a held MT item would target; draws no pixels, remembers what it outlined. */
public class RenderSelectedEntity {
    private static final Map<String, Utils.MAHOU_SELECTION> ITEM_SELECTIONS = Map.of(
            "scroll_selective_displacement", Utils.MAHOU_SELECTION.WEAPON,
            "scroll_proximity_projection", Utils.MAHOU_SELECTION.WEAPON,
            "scroll_retribution", Utils.MAHOU_SELECTION.SCROLL_RETRIBUTION,
            "scroll_possess_entity", Utils.MAHOU_SELECTION.WEAPON,
            "treasury_projection_gauntlet", Utils.MAHOU_SELECTION.WEAPON,
            "spatial_disorientation_staff", Utils.MAHOU_SELECTION.WEAPON_NO_NEAR);

    /** The entity outlined by the last renderSelection call. */
    public static Entity lastRendered;

    public static void renderSelection(PoseStack matrix, MultiBufferSource.BufferSource buffer, float partialTicks,
                                       Entity selected, Player player) {
        lastRendered = selected;
    }

    public static HashSet<Utils.MAHOU_SELECTION> shouldRenderSelected(Player player, Item item) {
        HashSet<Utils.MAHOU_SELECTION> selections = new HashSet<>();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id != null && id.m_135827_().equals("mahoutsukai")) {
            Utils.MAHOU_SELECTION selection = ITEM_SELECTIONS.get(id.m_135815_());
            if (selection != null) selections.add(selection);
        }
        return selections;
    }

    /** The longest targeting range among the selection kinds. */
    public static int getDistance(HashSet<Utils.MAHOU_SELECTION> selections) {
        int distance = 0;
        for (Utils.MAHOU_SELECTION selection : selections) {
            int d = selection == Utils.MAHOU_SELECTION.WEAPON_NO_NEAR ? (int) MTConfig.GLOBAL_LOOK_RANGE : 32;
            distance = Math.max(distance, d);
        }
        return distance;
    }
}
