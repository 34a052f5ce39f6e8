/*
 * Finds up to three spawner block entities in the 7 by 7 chunk area around the caster and, for the
 * next 200 server ticks, draws particle trails from the caster to each one. cast only records an
 * ActiveLeyline in a static list shared by all levels. The static onServerTick handler, registered
 * through the EventBusSubscriber annotation, ages each entry, plays a ticking sound and redraws
 * the trails until the entry expires or its owner is gone.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class LeylineNavigationSpell implements ISpell {

    private static class ActiveLeyline {
        /**
         * The level, owner UUID and targets are fixed at cast time; only ticksLeft changes,
         * counting down from 200.
         */
        ServerLevel level; UUID ownerId; List<BlockPos> targets; int ticksLeft;
        ActiveLeyline(ServerLevel level, UUID ownerId, List<BlockPos> targets) {
            this.level = level;
            this.ownerId = ownerId;
            this.targets = targets;
            this.ticksLeft = 200;
        }
    }

    private static final List<ActiveLeyline> ACTIVE_LEYLINES = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        List<BlockPos> foundTargets = new ArrayList<>();
        BlockPos playerPos = player.m_20183_();
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -20 gives chunk
        // -2.
        int cx = playerPos.m_123341_() >> 4;
        int cz = playerPos.m_123343_() >> 4;
        for(int x = cx - 3; x <= cx + 3; x++) {
            for(int z = cz - 3; z <= cz + 3; z++) {
                if(level.m_7232_(x, z)) {
                    LevelChunk chunk = level.m_6325_(x, z);
                    for(BlockPos pos : chunk.m_5928_()) {
                        if(level.m_7702_(pos) instanceof SpawnerBlockEntity) {
                            foundTargets.add(pos);
                            // Each of the three breaks stops its own loop, so the search ends at
                            // the third spawner found. A search that finds none still registers a
                            // leyline with an empty list, which then plays only the sound.
                            if (foundTargets.size() >= 3) break;
                        }
                    }
                }
                if (foundTargets.size() >= 3) break;
            }
            if (foundTargets.size() >= 3) break;
        }
        ACTIVE_LEYLINES.add(new ActiveLeyline(level, player.m_20148_(), foundTargets));
        level.m_5594_(null, playerPos, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.2f);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.compass_resonates"));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_LEYLINES.isEmpty()) return;

        Iterator<ActiveLeyline> it = ACTIVE_LEYLINES.iterator();
        while (it.hasNext()) {
            ActiveLeyline line = it.next();
            // The decrement comes before the check, so a new leyline is active for 199 ticks and
            // removed on the 200th.
            line.ticksLeft--;
            if (line.ticksLeft <= 0) {
                it.remove();
                continue;
            }
            // The owner is looked up in the level saved at cast time; if they are not found there
            // or m_6084_ fails, the entry is dropped early.
            ServerPlayer player = (ServerPlayer) line.level.m_46003_(line.ownerId);
            if (player == null || !player.m_6084_()) {
                it.remove();
                continue;
            }
            if (line.ticksLeft % 5 == 0) {
                line.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.2f, 2.0f);
            }
            for (BlockPos target : line.targets) {
                Vec3 start = player.m_20182_().m_82520_(0, 0.1, 0);
                Vec3 end = Vec3.m_82512_(target);
                // The int cast applies to the distance before doubling. So 7.6 blocks gives 14
                // steps, and with i stepping by 2 that makes 8 evenly spaced particles from start
                // to end inclusive. Anything under one block is held at 2 steps, which puts one
                // particle at each end.
                int steps = Math.max(2, (int) start.m_82554_(end) * 2);
                // Trails redraw only every 10 ticks, while the sound plays every 5.
                if (line.ticksLeft % 10 == 0) {
                    for (int i = 0; i <= steps; i += 2) {
                        Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_((double) i / steps));
                        line.level.m_8624_(player, ParticleTypes.f_123810_, true, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    @Override public int getManaCost() { return 650; }
    @Override public int getCooldownTicks() { return 400; }
    @Override public int getRequiredLevel() { return 40; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.leyline_navigation"; }
    @Override public String getIconItemPath() { return "minecraft:compass"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return false; }
}
