/*
 * Two-press recall point. The first press costs 300 mana and stores the player's position, health
 * and dimension in RECALL_STATES for 200 ticks. A second press within that time removes the entry
 * and returns the player to the saved spot, changing dimension if needed. It also restores the
 * saved health. A server-tick handler counts entries down and drops expired ones, and a
 * player-tick handler shows particles every third tick while a recall is set.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class RecallSpell implements ISpell {
    /**
     * Keyed by player UUID; a player having an entry is what makes the next press a recall instead
     * of a new save.
     */
    public static final Map<UUID, SavedState> RECALL_STATES = new HashMap<>();

    public static class SavedState {
        public final Vec3 pos;
        public final float health;
        /**
         * The only mutable field; onServerTick lowers it once per tick until the entry expires.
         */
        public int ticksLeft;
        public final ResourceKey<Level> dimension;
        SavedState(Vec3 pos, float health, int ticksLeft, ResourceKey<Level> dimension) {
            this.pos = pos; this.health = health; this.ticksLeft = ticksLeft; this.dimension = dimension;
        }
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        UUID uuid = player.m_20148_();
        if (!RECALL_STATES.containsKey(uuid)) {
            // ACTIVATE STATE
            if (!MagicUtil.consumeMana(player, 300)) return false;
            
            RECALL_STATES.put(uuid, new SavedState(player.m_20182_(), player.m_21223_(), 200, level.m_46472_()));
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.recall_set"));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1.5f, 1.4f);
            return false;
        } else {
            // TRIGGER RECALL
            SavedState state = RECALL_STATES.remove(uuid);
            Vec3 oldPos = player.m_20182_();
            ServerLevel target = player.m_20194_().m_129880_(state.dimension);
            if (target == null) return false;
            
            if (target != level) {
                player.m_8999_(target, state.pos.f_82479_, state.pos.f_82480_, state.pos.f_82481_, player.m_146908_(), player.m_146909_());
            } else {
                player.m_6021_(state.pos.f_82479_, state.pos.f_82480_, state.pos.f_82481_);
            }
            // Health is set to the saved value, which can lower it as well as raise it.
            player.m_21153_(state.health);
            
            target.m_5594_(null, BlockPos.m_274446_(state.pos), SoundEvents.f_11757_, SoundSource.PLAYERS, 1.5f, 1.0f);
            // Draws 31 points from the old position to the saved one; they are spawned in the
            // starting level, so after a dimension change the trail stays behind.
            for(int i=0; i<=30; i++) {
                Vec3 p = oldPos.m_82549_(state.pos.m_82546_(oldPos).m_82490_(i/30.0));
                level.m_8767_(ParticleTypes.f_175827_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            }
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.recall_triggered"));
            return true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !RECALL_STATES.isEmpty()) {
            // 200 ticks gives about ten seconds to trigger the recall before the saved state is
            // discarded.
            RECALL_STATES.entrySet().removeIf(entry -> {
                entry.getValue().ticksLeft--;
                return entry.getValue().ticksLeft <= 0;
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only for server players who have a recall set, and only on ticks whose count is a
        // multiple of 3.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && RECALL_STATES.containsKey(player.m_20148_()) && player.f_19797_ % 3 == 0) {
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.4, 0.8, 0.4, 0.05);
            }
        }
    }
    @Override public int getManaCost() { return 0; } 
    @Override public int getCooldownTicks() { return 600; } 
    @Override public int getRequiredLevel() { return 30; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.recall"; }
    @Override public String getIconItemPath() { return "minecraft:clock"; }
    @Override public int getSpellWeight() { return 10; }
    @Override public boolean canEcho() { return false; }
}
