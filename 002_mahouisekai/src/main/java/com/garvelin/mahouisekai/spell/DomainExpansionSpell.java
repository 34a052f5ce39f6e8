/*
 * Lets a player open a timed zone at their own position that binds them to one entity picked by a
 * ray trace within 20.0. cast stores an ActiveDomain in the shared static list. On each END phase
 * of the server tick, the handler ages every entry, drops expired ones with a sound, and refreshes
 * short effects on the owner and the target. It also pulls either of them back to the center once
 * they stray past the radius. syncVisuals then sends each remaining domain's render id, position,
 * radius and seed to clients, grouped by level.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class DomainExpansionSpell implements ISpell {

    /**
     * Full radius the visual reaches once open; its square, 324, is the same limit used when
     * pulling the owner or target back.
     */
    private static final double DOMAIN_RADIUS = 18.0;
    /**
     * Number of ticks the visual takes to grow from zero at the start, and to shrink back to zero
     * at the end.
     */
    private static final int TRANSITION_TICKS = 24;
    private static final AtomicInteger NEXT_RENDER_ID = new AtomicInteger(1);

    /**
     * Tracks one cast: ticks counts down to expiry, age counts up from zero, and maxTicks keeps
     * the starting length.
     */
    public static class ActiveDomain {
        /**
         * getAndUpdate returns the current counter and stores the next one, wrapping from
         * Integer.MAX_VALUE back to 1, so ids start at 1 and never reach zero or go negative.
         */
        final int renderId = NEXT_RENDER_ID.getAndUpdate(id -> id == Integer.MAX_VALUE ? 1 : id + 1);
        final ServerLevel level;
        final BlockPos center;
        final UUID owner; final UUID target; int ticks;
        final int maxTicks;
        final long visualSeed;
        int age;
        ActiveDomain(ServerLevel level, BlockPos center, UUID owner, UUID target, int ticks) {
            this.level = level; this.center = center; this.owner = owner; this.target = target; this.ticks = ticks;
            this.maxTicks = ticks;
            // The seed is taken once here, so every snapshot of this domain carries the same value
            // for its whole life.
            this.visualSeed = level.f_46441_.m_188505_();
        }

        /**
         * Takes the smaller of the opening and closing fractions and applies smoothstep. For
         * example, at age 12 with plenty of ticks left, progress is 0.5, smooth is 0.25 * 2 = 0.5,
         * and the radius is 9. With 6 ticks left, progress is 0.25, smooth is 0.15625, and the
         * radius is 2.8125.
         */
        float visualRadius() {
            float opening = Math.min(1.0F, age / (float) TRANSITION_TICKS);
            float closing = Math.min(1.0F, ticks / (float) TRANSITION_TICKS);
            float progress = Math.min(opening, closing);
            float smooth = progress * progress * (3.0F - 2.0F * progress);
            return (float) DOMAIN_RADIUS * smooth;
        }
    }
    /**
     * Shared by cast, which appends, and the tick handler, which updates and removes through its
     * iterator.
     */
    public static final List<ActiveDomain> ACTIVE_DOMAINS = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        LivingEntity target = MagicUtil.getRaytraceTarget(player, 20.0);
        if (target == null) {
            player.m_213846_(Component.m_237115_("message.mahouisekai.no_target_zone"));
            return false;
        }

        // Duration is 400 ticks without echo; with a pending echo it becomes 400 + 200 = 600.
        int baseDuration = 400; // 20 seconds
        int finalDuration = baseDuration;

        // The flag is removed as it is read, so the bonus applies to this one cast only.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            finalDuration += baseDuration / 2; // +10 seconds

            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.domain_extended"));
        }

        // The center is the caster's position at cast time and stays fixed; owner and target are
        // kept by UUID and are looked up again each tick.
        ACTIVE_DOMAINS.add(new ActiveDomain(level, player.m_20183_(), player.m_20148_(), target.m_20148_(), finalDuration));
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.expansion_territory"));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase, and nothing is done while no domain is
        // active.
        if (event.phase != TickEvent.Phase.END || ACTIVE_DOMAINS.isEmpty()) return;
        Iterator<ActiveDomain> it = ACTIVE_DOMAINS.iterator();
        while (it.hasNext()) {
            ActiveDomain d = it.next();
            // ticks is decremented before the check, so a 400-tick domain is removed on its 400th
            // tick, and its visual closes while ticks falls from 24 to 0.
            d.age++;
            d.ticks--;
            if (d.ticks <= 0) {
                d.level.m_5594_(null, d.center, SoundEvents.f_11738_, SoundSource.PLAYERS, 2.0F, 1.0F);
                it.remove();
                continue;
            }
            // Entities are gathered from a box built from the center with 20.0; anyone other than
            // the owner and target is passed over.
            AABB box = new AABB(d.center).m_82400_(20.0);
            for (LivingEntity e : d.level.m_45976_(LivingEntity.class, box)) {
                if (e.m_20148_().equals(d.owner)) {
                    // Effects last 20 ticks and are reapplied every tick, so they run out shortly
                    // after the entity leaves the box or the domain ends.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 20, 1, false, false, false));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 1, false, false, false));
                } else if (e.m_20148_().equals(d.target)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 20, 1, false, false, false));
                }
                // 324.0 is 18 squared; an owner or target past that value is sent to the center's
                // block coordinates, with a low-pitched sound.
                if ((e.m_20148_().equals(d.owner) || e.m_20148_().equals(d.target)) && e.m_20275_((double)d.center.m_123341_(), (double)d.center.m_123342_(), (double)d.center.m_123343_()) > 324.0) {
                    e.m_6021_((double)d.center.m_123341_(), (double)d.center.m_123342_(), (double)d.center.m_123343_());
                    d.level.m_5594_(null, d.center, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.5F);
                }
            }
        }
        // Runs after every domain has been updated, so clients receive this tick's radius values;
        // one packet is sent per level that still holds domains.
        syncVisuals();
    }

    private static void syncVisuals() {
        Map<ServerLevel, List<PacketHandler.DomainSnapshot>> snapshots = new HashMap<>();
        for (ActiveDomain domain : ACTIVE_DOMAINS) {
            // Offsets turn the block corner into a point at the block's horizontal middle, one
            // unit up.
            snapshots.computeIfAbsent(domain.level, ignored -> new ArrayList<>()).add(new PacketHandler.DomainSnapshot(
                    domain.renderId,
                    domain.center.m_123341_() + 0.5,
                    domain.center.m_123342_() + 1.0,
                    domain.center.m_123343_() + 0.5,
                    domain.visualRadius(),
                    domain.visualSeed
            ));
        }
        snapshots.forEach((level, domains) ->
                PacketHandler.INSTANCE.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                        new PacketHandler.SyncDomainVisualsPacket(domains)));
    }

    @Override public int getManaCost() { return 5000; }
    @Override public int getCooldownTicks() { return 1200; }
    @Override public int getRequiredLevel() { return 80; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.domain_expansion"; }
    @Override public String getIconItemPath() { return "minecraft:beacon"; }
    @Override
    public int getSpellWeight() { return 25; }
    @Override
    public boolean canEcho() { return true; }
    /**
     * Returns true because cast reads and clears IsekaiPendingEchoSpell itself.
     */
    @Override
    public boolean handlesOwnEcho() { return true; }
}
