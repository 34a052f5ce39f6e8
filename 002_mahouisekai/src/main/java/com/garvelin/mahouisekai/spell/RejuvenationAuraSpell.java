/*
 * Healing aura that stays on while the cast key is held. cast adds the player to
 * ACTIVE_REJUVENATIONS on press and removes them on release. Each server tick, the handler charges
 * mana through a points counter and draws orbiting particles. Every 20 ticks it heals players
 * nearby, and every 60 ticks it removes one random non-beneficial effect from each of them. An
 * entry is dropped when its player cannot be found in the stored level, is dead, or cannot pay
 * mana.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class RejuvenationAuraSpell implements ISpell {
    
    /**
     * Maps each caster's UUID to the level where they cast; the player is looked up in that level
     * each tick, so if the lookup fails the aura ends.
     */
    private static final Map<UUID, ServerLevel> ACTIVE_REJUVENATIONS = new HashMap<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Reports success for both press and release; the map alone tracks whether the aura is on.
        if (isPressed) ACTIVE_REJUVENATIONS.put(player.m_20148_(), level);
        else ACTIVE_REJUVENATIONS.remove(player.m_20148_());
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !ACTIVE_REJUVENATIONS.isEmpty()) {
            Iterator<Map.Entry<UUID, ServerLevel>> it = ACTIVE_REJUVENATIONS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ServerLevel> entry = it.next();
                ServerPlayer player = (ServerPlayer) entry.getValue().m_46003_(entry.getKey());
                
                if (player == null || !player.m_6084_()) {
                    it.remove();
                    continue;
                }

                ServerLevel level = entry.getValue();
                
                // Accumulate 15 points per tick; every 100 points drains 100 mana
                int pts = player.getPersistentData().m_128451_("IsekaiRejuvPoints") + 15;
                if (pts >= 100) {
                    // When mana cannot be paid, the aura ends and the new point total is not
                    // saved.
                    if (!MagicUtil.consumeMana(player, 100)) { it.remove(); continue; }
                    pts %= 100;
                }
                player.getPersistentData().m_128405_("IsekaiRejuvPoints", pts);

                // VISUALS: Omni-directional ring (Orbiting points)
                if (player.f_19797_ % 3 == 0) {
                    double radius = 6.0;
                    // The angle grows 0.1 radian per tick, and points are placed on a 6-block
                    // circle every third tick.
                    double angle = player.f_19797_ * 0.1;
                    level.m_8767_(ParticleTypes.f_123750_, player.m_20185_() + radius * Math.cos(angle), player.m_20186_() + 0.5, player.m_20189_() + radius * Math.sin(angle), 1, 0.0, 0.0, 0.0, 0.0);
                    // These two use the negative angle, so they circle in the opposite direction
                    // to the first particle.
                    level.m_8767_(ParticleTypes.f_276452_, player.m_20185_() + radius * Math.cos(-angle), player.m_20186_() + 0.5, player.m_20189_() + radius * Math.sin(-angle), 1, 0.0, 0.0, 0.0, 0.0);
                    level.m_8767_(ParticleTypes.f_175833_, player.m_20185_() + radius * Math.cos(-angle), player.m_20186_() + 0.5, player.m_20189_() + radius * Math.sin(-angle), 1, 0.0, 0.0, 0.0, 0.0);
                }

                // HEALING EFFECT: Every second (20 ticks)
                AABB aoe = player.m_20191_().m_82377_(6.0, 3.0, 6.0);
                if (player.f_19797_ % 20 == 0) {
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.6f, 1.0f);
                    List<ServerPlayer> targets = level.m_45976_(ServerPlayer.class, aoe);
                    for (ServerPlayer target : targets) {
                        // Each player in range, the caster too, regains 3 health once every 20
                        // ticks.
                        target.m_5634_(3.0f);
                        level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 0.2, target.m_20189_(), 5, 0.3, 0.6, 0.3, 0.02);
                    }
                }

                // CLEANSE EFFECT: Every 3 seconds (60 ticks)
                if (player.f_19797_ % 60 == 0) {
                    List<ServerPlayer> targets = level.m_45976_(ServerPlayer.class, aoe);
                    for (ServerPlayer target : targets) {
                        List<MobEffect> negEffects = new ArrayList<>();
                        // Collects the types of every active effect not marked beneficial.
                        target.m_21220_().forEach(instance -> { if (!instance.m_19544_().m_19486_()) negEffects.add(instance.m_19544_()); });
                        if (!negEffects.isEmpty()) {
                            // Shuffling and taking the first removes one random non-beneficial
                            // effect per player per 60-tick cycle.
                            Collections.shuffle(negEffects);
                            target.m_21195_(negEffects.get(0));
                        }
                    }
                }
            }
        }
    }

    @Override public int getManaCost() { return 0; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getRequiredLevel() { return 30; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.rejuvenation_aura"; }
    @Override public String getIconItemPath() { return "minecraft:golden_apple"; }
    @Override public int getSpellWeight() { return 8; }
    @Override public boolean canEcho() { return false; }
}
