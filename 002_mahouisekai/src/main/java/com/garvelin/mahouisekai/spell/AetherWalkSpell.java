/*
 * Lets a player walk on air for a limited time by keeping a per-player tick counter and, on every
 * player tick while that counter exists, filling the 3x3 area just below the player with
 * short-lived platform blocks. cast only starts a walk. The server tick counts each walk down and
 * drops it at zero. The same server tick ages every placed block and takes it away when its time
 * ends.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class AetherWalkSpell implements ISpell {
    /**
     * Remaining walk ticks keyed by player UUID; the presence of an entry is what marks a player
     * as walking, and the server tick lowers it by one each tick.
     */
    public static final Map<UUID, Integer> AETHER_WALKERS = new HashMap<>();
    /**
     * Every platform block placed so far, each with its own countdown; entries from all players
     * and levels share this one list.
     */
    private static final List<TempBlock> TEMP_BLOCKS = new ArrayList<>();

    // Temporary platform block that is removed again once its ticks run out
    private static class TempBlock {
        ServerLevel level;
        BlockPos pos;
        int ticks;
        TempBlock(ServerLevel l, BlockPos p, int t) { this.level = l; this.pos = p; this.ticks = t; }
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
    	// Only a press starts the spell; a release returns false and changes nothing.
    	if (!isPressed) return false;
        // A cast during an active walk is refused with false instead of restarting the counter.
        if (AETHER_WALKERS.containsKey(player.m_20148_())) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.aether_walk_active"));
            return false;
        }
        
        int baseDuration = 200;
        int finalDuration = baseDuration;
        
        // An echo adds half the base, giving 200 + 100 = 300 ticks; the pending-echo key is
        // removed here so the bonus serves one cast only.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            
            finalDuration += (baseDuration / 2);
            
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.aether_walk_extended"));
        }

        AETHER_WALKERS.put(player.m_20148_(), finalDuration); 
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.aether_walk_start"));
        return true; 
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase means each walk loses exactly one tick per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Decrements and removes in one pass, so a walk stored with 200 is gone after 200 server
        // ticks.
        AETHER_WALKERS.entrySet().removeIf(entry -> {
            entry.setValue(entry.getValue() - 1);
            return entry.getValue() <= 0;
        });
        Iterator<TempBlock> it = TEMP_BLOCKS.iterator();
        while (it.hasNext()) {
            TempBlock tb = it.next();
            tb.ticks--;
            if (tb.ticks <= 0) {
                // The spot is cleared only if it still holds the platform block kind, so a
                // different block placed there meanwhile is left alone; the entry is dropped
                // either way.
                if (tb.level.m_8055_(tb.pos).m_60713_(Blocks.f_50203_)) {
                    tb.level.m_46597_(tb.pos, Blocks.f_50016_.m_49966_());
                    tb.level.m_8767_(ParticleTypes.f_123810_, tb.pos.m_123341_() + 0.5, tb.pos.m_123342_() + 0.5, tb.pos.m_123343_() + 0.5, 3, 0.2, 0.2, 0.2, 0.05);
                }
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            if (AETHER_WALKERS.containsKey(player.m_20148_())) {
                ServerLevel level = (ServerLevel) player.m_9236_();
                // The centre is the block position one below the player, and the loops cover the
                // nine positions from -1 to +1 on x and z around it.
                BlockPos centerPos = player.m_20183_().m_7495_(); 
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos p = centerPos.m_7918_(dx, 0, dz);
                        // Only positions that pass the state check get a platform block, each
                        // registered to last 20 server ticks, so the platform follows the player
                        // as long as the walk lasts.
                        if (level.m_8055_(p).m_60795_()) {
                            level.m_46597_(p, Blocks.f_50203_.m_49966_());
                            TEMP_BLOCKS.add(new TempBlock(level, p, 20)); 
                        }
                    }
                }
            }
        }
    }

    @Override public int getManaCost() { return 200; }
    @Override public int getCooldownTicks() { return 400; }
    @Override public int getRequiredLevel() { return 25; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.aether_walk"; }
    @Override public String getIconItemPath() { return "minecraft:light_blue_stained_glass"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
