/*
 * Spawns a wide blade that marks its width for 40 ticks, then flies forward for 15 ticks, striking
 * living things in its path. cast queues slash records, and onServerTick advances each of them
 * once per tick. An echo cast adds two flanking slashes beside the normal one. Slashes added while
 * the tick loop runs go to a pending list that is merged after the loop, so the main list is never
 * changed mid-iteration.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.EchoProjectileVisuals;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class SpatialSlashSpell implements ISpell {

    /**
     * Per-slash state: pos moves along dir on each active tick, right spans the blade's width, and
     * warmup then lifeTime count down in that order. echo only adds extra particles.
     */
    private static class SpatialSlash {
        ServerLevel level;
        UUID owner;
        Vec3 pos;
        Vec3 dir;
        Vec3 right;
        int warmup = 40;
        int lifeTime = 15; 
        boolean echo;

        SpatialSlash(ServerLevel l, UUID o, Vec3 p, Vec3 d, Vec3 r, boolean e) {
            this.level = l; this.owner = o; this.pos = p; this.dir = d; this.right = r; this.echo = e;
        }
    }

    private static final List<SpatialSlash> SPATIAL_SLASHES = new ArrayList<>();
    private static final List<SpatialSlash> PENDING_SLASHES = new ArrayList<>();
    /**
     * True only inside onServerTick's try block; addSlash reads it to choose the target list.
     */
    private static boolean tickingSlashes = false;

    private static void addSlash(SpatialSlash slash) {
        (tickingSlashes ? PENDING_SLASHES : SPATIAL_SLASHES).add(slash);
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Crossing the view with world up gives a horizontal vector across the view. Looking
        // straight up or down makes this near zero (squared length under 1e-4), so world Z is used
        // instead.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_(); // 視線に対する水平方向の右ベクトル
        if (right.m_82556_() < 1.0E-4) right = look.m_82537_(new Vec3(0, 0, 1)).m_82541_();

        // The pending echo key is removed here, so the dispatcher's later echo scheduling finds
        // nothing, matching handlesOwnEcho returning true.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            
            // 魔導的追撃の時は、視線に対し平行に9ブロック開けて左右から発射
            Vec3 leftStart = start.m_82549_(right.m_82490_(9.0));
            Vec3 rightStart = start.m_82549_(right.m_82490_(-9.0));
            
            // The extra slashes start 9 blocks to each side of the eye and share the main slash's
            // direction and width axis.
            addSlash(new SpatialSlash(level, player.m_20148_(), leftStart, look, right, true));
            addSlash(new SpatialSlash(level, player.m_20148_(), rightStart, look, right, true));
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.spatial_slash_colossal"));
        }

        // The central slash is added on every cast that gets this far, echo or not.
        addSlash(new SpatialSlash(level, player.m_20148_(), start, look, right, false));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase advances each slash once per tick.
        if (event.phase != TickEvent.Phase.END || SPATIAL_SLASHES.isEmpty()) return;

        tickingSlashes = true;
        try {
            Iterator<SpatialSlash> it = SPATIAL_SLASHES.iterator();
            while (it.hasNext()) {
                SpatialSlash slash = it.next();
                
                // 1. 予備動作 (警告演出)
                if (slash.warmup > 0) {
                    slash.warmup--;
                    // 範囲表示
                    for (double i = -4.5; i <= 4.5; i += 0.5) {
                        // Markers run from -4.5 to 4.5 in 0.5 steps along right: 19 points across
                        // 9 blocks.
                        Vec3 p = slash.pos.m_82549_(slash.right.m_82490_(i));
                        slash.level.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                        if (slash.echo) slash.level.m_8767_(EchoProjectileVisuals.DUST, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                    // The sound plays on the tick warmup reaches zero. That tick still ends with
                    // continue, so movement starts on the next tick.
                    if (slash.warmup == 0) {
                        slash.level.m_5594_(null, BlockPos.m_274446_(slash.pos), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0f, 1.5f);
                    }
                    continue;
                }

                // 2. 移動と継続演出
                slash.lifeTime--;
                // 1.5 blocks per tick over 15 ticks, so a slash travels 22.5 blocks after its
                // warmup.
                slash.pos = slash.pos.m_82549_(slash.dir.m_82490_(1.5)); 

                for (double i = -4.5; i <= 4.5; i += 0.5) {
                    Vec3 p = slash.pos.m_82549_(slash.right.m_82490_(i));
                    slash.level.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    slash.level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.05);
                    
                    if (slash.echo) {
                        slash.level.m_8767_(EchoProjectileVisuals.DUST, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
                        slash.level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.005);
                    }
                }

                // 3. 衝突判定
                AABB bounds = new AABB(slash.pos, slash.pos).m_82377_(5, 2, 5);
                // The box reaches 5 blocks each way horizontally and 2 vertically around the
                // blade's centre, wider than the 4.5-block particle line.
                List<LivingEntity> targets = slash.level.m_45976_(LivingEntity.class, bounds);
                for (LivingEntity target : targets) {
                    // Every entity other than the owner is hit on each tick it stays inside, after
                    // the field is zeroed and the soul-target flag is set. At 35 per hit, a target
                    // caught for all 15 ticks takes 525.
                    if (!target.m_20148_().equals(slash.owner)) {
                        target.f_19802_ = 0; target.getPersistentData().m_128379_("IsekaiSoulTarget", true);
                        // 絶大なダメージ
                        target.m_6469_(slash.level.m_269111_().m_269425_(), 35.0f);
                    }
                }

                // lifeTime only counts after warmup, so a slash is removed 55 ticks after it is
                // added.
                if (slash.lifeTime <= 0) it.remove();
            }
        } finally {
            // Done in finally, so the flag is cleared and pending slashes are merged even if a
            // tick throws. Merged slashes first act on the next tick.
            tickingSlashes = false;
            if (!PENDING_SLASHES.isEmpty()) {
                SPATIAL_SLASHES.addAll(PENDING_SLASHES);
                PENDING_SLASHES.clear();
            }
        }
    }

    @Override public int getManaCost() { return 3500; }
    @Override public int getCooldownTicks() { return 600; } // 30秒
    @Override public int getRequiredLevel() { return 85; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.spatial_slash"; }
    @Override public String getIconItemPath() { return "minecraft:netherite_sword"; }
    @Override public int getSpellWeight() { return 20; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
