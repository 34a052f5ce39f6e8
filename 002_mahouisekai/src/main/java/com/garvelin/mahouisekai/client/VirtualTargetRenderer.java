/*
 * Each frame, after entities are drawn, builds a target request from a scroll the player holds or,
 * when none applies, from the spell selected in the HUD. It then asks Utils.selectEntityNearCursor
 * for an entity that matches the request's selections within its range. The found entity is kept
 * in currentVirtualSelected and outlined through RenderSelectedEntity.renderSelection unless it is
 * the local player. The field is cleared whenever previews are off, no request applies or the
 * request has no selections.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.garvelin.mahouisekai.item.scroll.IsekaiScrollSpell;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.render.overlay.RenderSelectedEntity;
import stepsword.mahoutsukai.util.Utils;

/**
 * Renders target previews for the held Mahou Isekai scroll spell or, failing
 * that, for the spell currently selected in the HUD.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VirtualTargetRenderer {

    /**
     * Last entity chosen for the preview, readable from other code; it keeps its old value on
     * frames where the player or level is null, because that path returns before clearing it.
     */
    public static Entity currentVirtualSelected = null;

    /**
     * Selection kinds that feed both the entity predicate and Utils.nearAllowed, plus the search
     * range handed to selectEntityNearCursor.
     */
    private record TargetRequest(HashSet<Utils.MAHOU_SELECTION> selections, int range) {
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so this guard keeps the search and the
        // outline to a single pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        if (!ClientPreferenceConfig.showTargetPreviews()) {
            currentVirtualSelected = null;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }

        // A held scroll wins over the HUD selection; the HUD is consulted only when no scroll maps
        // to a preview.
        TargetRequest target = getPhysicalScrollTarget(player);
        if (target == null) {
            target = getVirtualHudTarget(player);
        }

        if (target == null) {
            currentVirtualSelected = null;
            return;
        }

        HashSet<Utils.MAHOU_SELECTION> selections = target.selections();
        if (selections.isEmpty()) {
            currentVirtualSelected = null;
            return;
        }

        // May yield null, in which case nothing is drawn this frame.
        currentVirtualSelected = Utils.selectEntityNearCursor(
            player,
            target.range(),
            mc.f_91073_,
            entity -> Utils.getPredicate(selections, entity, player),
            Utils.nearAllowed(selections)
        );

        // Never outline the local player itself.
        if (currentVirtualSelected != null
                && !currentVirtualSelected.m_7306_(player)) {
            PoseStack matrix = event.getPoseStack();
            float partialTicks = event.getPartialTick();
            MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
            RenderSelectedEntity.renderSelection(
                matrix,
                buffer,
                partialTicks,
                currentVirtualSelected,
                player
            );
        }
    }

    /**
     * Maps the held scroll's spell id to a range and a selection, for example id 53 gives range 40
     * with WEAPON and id 59 gives range 32 with SCROLL_RETRIBUTION; ids outside the table get
     * range 0 and return null, so the caller falls back to the HUD spell.
     */
    private static TargetRequest getPhysicalScrollTarget(net.minecraft.world.entity.player.Player player) {
        ItemStack heldStack = getTargetScrollStack(player);
        if (!(heldStack.m_41720_() instanceof IsekaiScrollSpell scroll)) {
            return null;
        }
        // Targeting range per scroll spell id; 0 means the spell has no target preview.
        int range = switch (scroll.getSpellId()) {
            case 17 -> 30;
            case 20 -> 20;
            case 23 -> 25;
            case 37, 39 -> 16;
            case 45 -> 20;
            case 53 -> 40;
            case 59 -> 32;
            case 60 -> 32;
            default -> 0;
        };

        if (range == 0) {
            return null;
        }

        // Only id 59 differs; id 60 and every other id reaching here get WEAPON.
        Utils.MAHOU_SELECTION selection = switch (scroll.getSpellId()) {
            case 59 -> Utils.MAHOU_SELECTION.SCROLL_RETRIBUTION;
            case 60 -> Utils.MAHOU_SELECTION.WEAPON;
            default -> Utils.MAHOU_SELECTION.WEAPON;
        };
        return new TargetRequest(new HashSet<>(Set.of(selection)), range);
    }

    /**
     * Returns the first of three stacks whose item is an IsekaiScrollSpell, checking m_21211_ only
     * while m_6117_ is true, then m_21205_, then m_21206_; with none it returns
     * ItemStack.f_41583_, whose item then fails the instanceof check in the caller.
     */
    private static ItemStack getTargetScrollStack(net.minecraft.world.entity.player.Player player) {
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof IsekaiScrollSpell) {
            return player.m_21211_();
        }
        if (player.m_21205_().m_41720_() instanceof IsekaiScrollSpell) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() instanceof IsekaiScrollSpell) {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Spell ids 17, 53, 59 and 60 get fixed requests with the same ranges and selections as the
     * scroll table; any other registered spell is previewed through its icon item, and an id with
     * no registered spell yields null.
     */
    private static TargetRequest getVirtualHudTarget(net.minecraft.world.entity.player.Player player) {
        int spellId = ClientMagicUI.getSelectedSpellId();
        ISpell spell = SpellRegistry.getSpell(spellId);
        if (spell == null) {
            return null;
        }
        if (spellId == 17) {
            return new TargetRequest(new HashSet<>(Set.of(Utils.MAHOU_SELECTION.WEAPON)), 30);
        }
        if (spellId == 53) {
            return new TargetRequest(new HashSet<>(Set.of(Utils.MAHOU_SELECTION.WEAPON)), 40);
        }
        if (spellId == 59) {
            return new TargetRequest(new HashSet<>(Set.of(Utils.MAHOU_SELECTION.SCROLL_RETRIBUTION)), 32);
        }
        if (spellId == 60) {
            return new TargetRequest(new HashSet<>(Set.of(Utils.MAHOU_SELECTION.WEAPON)), 32);
        }
        // The icon path is parsed as a ResourceLocation, and a null lookup result means no preview
        // for this spell.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(spell.getIconItemPath()));
        if (item == null) {
            return null;
        }

        HashSet<Utils.MAHOU_SELECTION> selections = RenderSelectedEntity.shouldRenderSelected(player, item);
        if (selections.isEmpty()) {
            return null;
        }
        // The range comes from the selection set itself through getDistance rather than from a
        // table.
        return new TargetRequest(selections, RenderSelectedEntity.getDistance(selections));
    }
}
