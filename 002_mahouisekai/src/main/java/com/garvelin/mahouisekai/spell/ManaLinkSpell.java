/*
 * Links a raytraced living target with up to four nearby living entities for 200 server ticks, so
 * that damage dealt to one member is also dealt to every other living member. cast builds the link
 * and appends it to the shared static list. The end-of-tick handler counts each link down, draws a
 * particle loop between its members, and drops it when time runs out or fewer than two members are
 * still found. The hurt handler reads the same list to spread damage, and uses a second list of
 * UUIDs to stop that spread from re-triggering itself.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class ManaLinkSpell implements ISpell {

    /**
     * One running link: the level its members are looked up in, their UUIDs with the main target
     * first, and the ticks remaining, which drop by one per server tick.
     */
    private static class ActiveLink {
        final ServerLevel level;
        final List<UUID> targetIds;
        int ticksLeft;
        ActiveLink(ServerLevel level, List<UUID> targetIds, int ticksLeft) {
            this.level = level;
            this.targetIds = targetIds;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Shared by all casts and both static handlers; entries are added in cast and removed only
     * through the tick handler's iterator.
     */
    private static final List<ActiveLink> ACTIVE_LINKS = new ArrayList<>();
    // 防止死循环：记录正在处理相应的实体UUID
    private static final List<UUID> PROCESSING_HURT = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only the press triggers the spell; a release returns false without doing anything.
        if (!isPressed) return false;

        LivingEntity mainTarget = MagicUtil.getRaytraceTarget(player, 25.0);
        if (mainTarget == null) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.mana_link_fail"));
            return false;
        }

        // 寻找周围目标（连同主目标最多 5 个）
        AABB box = mainTarget.m_20191_().m_82400_(8.0);
        // Candidates come from the main target's bounding box grown by 8 blocks on each side, with
        // the caster and the main target excluded.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, e -> e != player && e != mainTarget);
        
        List<UUID> linkIds = new ArrayList<>();
        linkIds.add(mainTarget.m_20148_());
        // count always equals linkIds.size(), and the loop stops once it reaches 5, so at most
        // four neighbours join; with seven candidates only the first four in list order are
        // linked.
        int count = 1;
        for (LivingEntity target : candidates) {
            linkIds.add(target.m_20148_());
            count++;
            if (count >= 5) break;
        }

        // A link needs at least one neighbour besides the main target; with none, the cast fails
        // and returns false.
        if (count < 2) {
            player.m_213846_(Component.m_237115_("message.mahouisekai.mana_link_fail"));
            return false;
        }

        // The success message gets the member count as its argument.
        ACTIVE_LINKS.add(new ActiveLink(level, linkIds, 200));
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.mana_link_success", count));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11823_, SoundSource.PLAYERS, 1.5f, 1.0f);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_LINKS.isEmpty()) return;

        Iterator<ActiveLink> it = ACTIVE_LINKS.iterator();
        while (it.hasNext()) {
            ActiveLink link = it.next();
            // Decrementing before the check means a link lasts 200 calls and draws on the first
            // 199 of them.
            link.ticksLeft--;
            if (link.ticksLeft <= 0) {
                it.remove();
                continue;
            }

            List<Vec3> positions = new ArrayList<>();
            for (UUID uuid : link.targetIds) {
                // Members are found by UUID in the link's stored level. Those not found there, or
                // failing the living check, are left out of the loop, and each drawn point is
                // raised 1 block.
                Entity entity = link.level.m_8791_(uuid);
                if (entity instanceof LivingEntity le && le.m_6084_()) {
                    positions.add(le.m_20182_().m_82520_(0, 1.0, 0));
                }
            }

            if (positions.size() >= 2) {
                for (int i = 0; i < positions.size(); i++) {
                    Vec3 start = positions.get(i);
                    // The modulo joins the last position back to the first, so the particles form
                    // a closed loop; with exactly two members the same segment is drawn in both
                    // directions.
                    Vec3 end = positions.get((i + 1) % positions.size());
                    // Gives about two particles per block, with at least 1 step; a 4.3-block
                    // segment gives steps 8, and s from 0 to 8 places 9 particles including both
                    // ends.
                    int steps = Math.max(1, (int)(start.m_82554_(end) * 2));
                    for (int s = 0; s <= steps; s++) {
                        Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_((double)s / steps));
                        link.level.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
            } else {
                // Fewer than two members left ends the link early, which also stops damage sharing
                // for the members still standing.
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // An entity in PROCESSING_HURT is taking damage spread from its own link, so the handler
        // returns here instead of spreading that damage again without end.
        if (PROCESSING_HURT.contains(entity.m_20148_()) || ACTIVE_LINKS.isEmpty()) return;

        UUID hurtUuid = entity.m_20148_();
        // Only the first link that contains the hurt entity is used; because of the break, an
        // entity in several links spreads damage through just one of them.
        for (ActiveLink link : ACTIVE_LINKS) {
            if (link.targetIds.contains(hurtUuid)) {
                try {
                    // All members are marked before any damage is dealt, because the damage call
                    // below raises this handler again for each member; the finally block unmarks
                    // them even if that call throws.
                    PROCESSING_HURT.addAll(link.targetIds);
                    for (UUID uuid : link.targetIds) {
                        if (uuid.equals(hurtUuid)) continue;
                        Entity target = link.level.m_8791_(uuid);
                        if (target instanceof LivingEntity targetLiving && targetLiving.m_6084_()) {
                            // Each other living member takes the full incoming amount, unchanged,
                            // with a damage source taken from the link's level.
                            targetLiving.m_6469_(link.level.m_269111_().m_269425_(), event.getAmount());
                            link.level.m_8767_(ParticleTypes.f_123798_, targetLiving.m_20185_(), targetLiving.m_20186_()+1, targetLiving.m_20189_(), 5, 0.1, 0.1, 0.1, 0.1);
                        }
                    }
                } finally {
                    PROCESSING_HURT.removeAll(link.targetIds);
                }
                break;
            }
        }
    }

    /**
     * Values this spell reports through ISpell: 600 mana, 600 cooldown ticks and level 45; the
     * spell cannot echo.
     */
    @Override public int getManaCost() { return 600; }
    @Override public int getCooldownTicks() { return 600; }
    @Override public int getRequiredLevel() { return 45; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.mana_link"; }
    @Override public String getIconItemPath() { return "minecraft:lead"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return false; }
}
