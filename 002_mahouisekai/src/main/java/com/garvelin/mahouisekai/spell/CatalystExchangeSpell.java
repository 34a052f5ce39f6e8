/*
 * Places a catalyst-exchange magic circle block on the face of the block the caster is looking at,
 * and records the caster on that block's tile entity. Casting works only on the key press, needs
 * an empty target space, and shows the player a message on each failure. The remaining methods
 * return fixed spell data: the mana cost comes from the shared config, the cooldown is 1200 ticks,
 * the level requirement is 30, and the spell cannot be echoed.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;

public class CatalystExchangeSpell implements ISpell {

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A release (isPressed false) does nothing and returns false, so no cost is charged for
        // it.
        if (isPressed) {

            // Ray-traces along the caster's look direction up to the configured global range,
            // ignoring fluids.
            HitResult rayTraceResult = player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0, false);
            // A miss also comes back as a HitResult, so the type must be BLOCK before the hit face
            // and position can be used.
            if (rayTraceResult instanceof BlockHitResult brtres && rayTraceResult.m_6662_() == HitResult.Type.BLOCK) {

                // Offsets one block out from the face that was hit. For example, looking at the
                // top of a block at y=64 gives y=65.
                BlockPos placePos = brtres.m_82425_().m_121945_(brtres.m_82434_());

                // The circle is never placed over an existing block; it needs an empty space.
                if (!level.m_46859_(placePos)) {
                    MagicUtil.sendMsg(player,
                            Component.m_237115_("message.mahouisekai.catalyst_exchange.no_space"), true);
                    return false;
                }

                level.m_46597_(placePos, ModBlocks.catalystExchangeMahoujin.get().m_49966_());
                BlockEntity te = level.m_7702_(placePos);
                // The caster is set only if the placed block created a MahoujinTileEntity.
                if (te instanceof MahoujinTileEntity mjte) {
                    mjte.setCaster(player);
                }

                return true;
            } else {

                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.catalyst_exchange.no_surface"),
                        true);
                return false;
            }
        }
        return false;
    }

    @Override
    public int getManaCost() {
        return MTConfig.CATALYST_EXCHANGE_MANA_COST;
    }

    @Override
    public int getCooldownTicks() {
        return 1200; // 60 seconds
    }

    @Override
    public int getRequiredLevel() {
        return 30;
    }

    @Override
    public String getTranslationKey() {
        return "spell.mahouisekai.catalyst_exchange";
    }

    @Override
    public String getIconItemPath() {
        return "mahoutsukai:powdered_emerald";
    }

    @Override
    public int getSpellWeight() {
        return 8;
    }

    @Override
    public boolean canEcho() {
        return false;
    }
}
