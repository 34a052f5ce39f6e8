/*
 * Keeps a held-button effect running for each player. `cast` adds an entry to a static map when
 * the key is pressed and removes it on release. A Forge server-tick handler walks that map at the
 * END phase. Each tick it aims a 5-block segment from the player's `m_146892_` position along
 * `m_20154_`, takes the nearest living entity that segment crosses, and sends a sync packet to
 * clients. Every twentieth `f_19797_` value it charges 1000 through `MagicUtil.consumeMana` and
 * ends the effect if that returns false; otherwise it calls `m_6469_` on the target and `m_5634_`
 * on the player. The map is the only state shared between `cast` and the tick handler.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class VampiricTouchSpell implements ISpell {

    /**
     * Per-player record. `targetEntityId` starts at -1, the same value sent for "no target", so
     * the first tick that finds a real target always differs and triggers a sync.
     */
    private static class VampiricTouch {
        ServerLevel level;
        UUID owner;
        int targetEntityId = -1;
        VampiricTouch(ServerLevel level, UUID owner) {
            this.level = level;
            this.owner = owner;
        }
    }

    /**
     * Keyed by owner UUID, so a player has at most one entry. Repeated presses hit `putIfAbsent`
     * and keep the existing entry, including its last target id.
     */
    private static final Map<UUID, VampiricTouch> VAMPIRIC_TOUCHES = new HashMap<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A press registers the effect and shows it with no target. A release drops the entry and
        // hides it; a release with no entry is harmless because removing a missing key changes
        // nothing. Both branches return true.
        if (isPressed) {
            VAMPIRIC_TOUCHES.putIfAbsent(player.m_20148_(), new VampiricTouch(level, player.m_20148_()));
            syncVisual(player, -1, true);
        } else {
            VAMPIRIC_TOUCHES.remove(player.m_20148_());
            syncVisual(player, -1, false);
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase so the work happens once per server tick. An empty map skips
        // creating the iterator.
        if (event.phase != TickEvent.Phase.END || VAMPIRIC_TOUCHES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, VampiricTouch>> it = VAMPIRIC_TOUCHES.entrySet().iterator();
        while (it.hasNext()) {
            VampiricTouch vt = it.next().getValue();
            ServerPlayer player = (ServerPlayer) vt.level.m_46003_(vt.owner);
            if (player == null || !player.m_6084_()) {
                // Removing through the iterator, not the map, lets the loop keep going without a
                // concurrent-modification failure.
                it.remove();
                continue;
            }

            Vec3 start = player.m_146892_();
            Vec3 look = player.m_20154_();
            // The segment is start plus look scaled by 5. For example, look (0,0,1) from start
            // (0,64,0) gives end (0,64,5).
            Vec3 end = start.m_82549_(look.m_82490_(5.0D));

            LivingEntity target = findTarget(vt.level, player, start, end, look);
            int targetEntityId = target == null ? -1 : target.m_19879_();
            // Resends when the target id changes, and also on every fifth `f_19797_` value even if
            // it has not changed.
            if (targetEntityId != vt.targetEntityId || player.f_19797_ % 5 == 0) {
                vt.targetEntityId = targetEntityId;
                syncVisual(player, targetEntityId, true);
            }

            // The mana charge comes before the effect, so a failed charge deals nothing. It also
            // hides the visual and removes the entry. When there is no target, mana is still
            // charged every twenty ticks.
            if (player.f_19797_ % 20 == 0) {
                if (!MagicUtil.consumeMana(player, 1000)) {
                    player.m_213846_(Component.m_237115_("message.mahouisekai.vampiric_touch_end"));
                    syncVisual(player, -1, false);
                    it.remove();
                    continue;
                }

                if (target != null) {
                    target.m_6469_(vt.level.m_269111_().m_269425_(), 2.0F);
                    player.m_5634_(0.5F);
                }
            }
        }
    }

    /**
     * Broad phase: the player's box is stretched 5 blocks along `look` and then inflated by 1, and
     * only living entities other than the player that pass `m_6084_` are kept. Narrow phase: each
     * candidate's box, grown by 0.5, is clipped against the segment, and the hit with the smallest
     * `m_82557_` value from `start` wins. The strict less-than keeps the first of equal hits.
     * Returns null when nothing is hit.
     */
    private static LivingEntity findTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, Vec3 look) {
        AABB bounds = player.m_20191_().m_82369_(look.m_82490_(5.0D)).m_82400_(1.0D);
        LivingEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds, candidate -> candidate != player && candidate.m_6084_())) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.5D).m_82371_(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.m_82557_(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * Sends to everyone tracking the player and to the player. The packet carries the player's
     * entity id, the target id (-1 for none) and the active flag.
     */
    private static void syncVisual(ServerPlayer player, int targetEntityId, boolean active) {
        PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new PacketHandler.SyncVampiricTouchPacket(player.m_19879_(), targetEntityId, active));
    }

    /**
     * The only mana charge in this class is the periodic 1000 in `onServerTick`, so the up-front
     * cost and cooldown are both 0.
     */
    @Override
    public int getManaCost() {
        return 0;
    }

    @Override
    public int getCooldownTicks() {
        return 0;
    }

    @Override
    public int getRequiredLevel() {
        return 60;
    }

    @Override
    public String getTranslationKey() {
        return "spell.mahouisekai.vampiric_touch";
    }

    @Override
    public String getIconItemPath() {
        return "minecraft:wither_rose";
    }

    @Override
    public int getSpellWeight() {
        return 10;
    }

    @Override
    public boolean canEcho() {
        return false;
    }
}
