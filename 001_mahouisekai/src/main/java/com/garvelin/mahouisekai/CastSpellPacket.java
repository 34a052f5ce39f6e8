/*
 * Carries a spell id and a pressed or released flag from client to server and applies the cast on
 * the server thread. The buffer constructor and toBytes mirror each other's field order, and
 * handle does the work. A release is passed straight to CustomSpellHandler.executeSpell. A press
 * must clear a per-spell cooldown stored in the player's persistent data and a per-spell level
 * requirement from the switch. A successful press stores the new cooldown end, sends the duration
 * to that player in a SyncCooldownPacket, and plays sound and particle effects through
 * spawnSummonParticles and the id chain in handle.
 */
package com.garvelin.mahouisekai;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Both fields are final and set once by either constructor, so an instance carries the same id and
 * state for its whole life.
 */
public class CastSpellPacket {
    /**
     * Selects both the requirement row in the switch and the effect branch; on a press, ids
     * outside 0–50 are dropped by the switch default, but a release still forwards any id to
     * executeSpell.
     */
    private final int spellId;
    /**
     * True for a key press, which runs the cooldown and level checks; false for a release, which
     * skips them.
     */
    private final boolean isPressed;

    public CastSpellPacket(int spellId, boolean isPressed) {
        this.spellId = spellId;
        this.isPressed = isPressed;
    }

    /**
     * Reads in the same order toBytes writes, int then boolean; changing one side without the
     * other would misread both fields.
     */
    public CastSpellPacket(FriendlyByteBuf buf) {
        this.spellId = buf.readInt();
        this.isPressed = buf.readBoolean();
    }

    /**
     * Writes five bytes in all: four for the int, then one for the boolean.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(spellId);
        buf.writeBoolean(isPressed);
    }

    /**
     * The checks and the spell run inside enqueueWork, not on the calling thread; setPacketHandled
     * runs right after queuing, before that work has executed.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender the queued work does nothing at all.
            if (player != null) {
                
                // A release calls m_21253_ and forwards the release to executeSpell, then returns
                // before any cooldown read or write. Releasing therefore needs no level, never
                // starts or extends a cooldown, and writes no IsekaiCastStart_ entry.
                if (!isPressed) {
                    // 释放按键：停止持续施法，不重置冷却
                    player.m_21253_();
                    CustomSpellHandler.executeSpell(player, spellId, false);
                    return;
                }

                // --- 冷却检查 ---
                long currentTime = player.m_9236_().m_46467_();
                // The key is per spell, so each id keeps its own end time; the stored value is an
                // absolute time (currentTime + cooldown), not a remaining duration.
                long remains = player.getPersistentData().m_128454_("IsekaiSummonCooldown_" + spellId);
                
                // A press is dropped silently while currentTime is below the stored end time,
                // unless the IsekaiNoCooldown flag is set. Example: cooldown 600 stored at time
                // 1000 gives 1600; a press at 1500 returns here, and a press at 1600 passes.
                if (currentTime < remains && !player.getPersistentData().m_128471_("IsekaiNoCooldown")) {
                    return;
                }

                // An IsekaiMaxLevel entry, when present, replaces f_36078_ as the level compared
                // against requiredLevel, so it can raise or lower the effective level.
                int level = player.getPersistentData().m_128441_("IsekaiMaxLevel") ? player.getPersistentData().m_128451_("IsekaiMaxLevel") : player.f_36078_;
                
                // 各法术的等级要求与冷却（tick）
                int requiredLevel = 0;
                // Every id in the switch sets both values; a press with an id missing from it is
                // ignored.
                int cooldown = 20;
                // Cooldowns are in ticks, matching the notes that 100 is five seconds and 600 is
                // thirty. A zero cooldown stores an end time equal to currentTime, so the next
                // press passes the check at once.
                switch (spellId) {
                    case 0: requiredLevel = 5; cooldown = 1200; break;
                    case 1: requiredLevel = 10; cooldown = 600; break;
                    case 2: requiredLevel = 15; cooldown = 600; break;
                    case 3: requiredLevel = 20; cooldown = 400; break;
                    case 4: requiredLevel = 30; cooldown = 600; break;
                    case 5: requiredLevel = 40; cooldown = 600; break;
                    case 6: requiredLevel = 50; cooldown = 1200; break;
                    case 7: requiredLevel = 60; cooldown = 1200; break;
                    case 8: requiredLevel = 70; cooldown = 600; break;
                    case 9: requiredLevel = 80; cooldown = 600; break;
                    case 10: requiredLevel = 100; cooldown = 600; break;

                    case 11: requiredLevel = 10; cooldown = 0; break;
                    case 12: requiredLevel = 5; cooldown = 160; break;
                    case 13: requiredLevel = 20; cooldown = 400; break;
                    case 14: requiredLevel = 40; cooldown = 600; break;
                    case 15: requiredLevel = 50; cooldown = 1200; break;
                    case 16: requiredLevel = 25; cooldown = 400; break;
                    case 17: requiredLevel = 35; cooldown = 400; break;
                    case 18: requiredLevel = 20; cooldown = 300; break;
                    case 19: requiredLevel = 60; cooldown = 600; break;
                    case 20: requiredLevel = 80; cooldown = 1200; break;
                    case 21: requiredLevel = 30; cooldown = 800; break;
                    case 22: requiredLevel = 90; cooldown = 24000; break;
                    case 23: requiredLevel = 45; cooldown = 600; break;
                    case 24: requiredLevel = 55; cooldown = 300; break;
                    case 25: requiredLevel = 70; cooldown = 24000; break;
                    case 26: requiredLevel = 35; cooldown = 10; break;
                    case 27: requiredLevel = 65; cooldown = 1200; break;
                    case 28: requiredLevel = 85; cooldown = 800; break;
                    case 29: requiredLevel = 50; cooldown = 24000; break;
                    case 30: requiredLevel = 60; cooldown = 0; break;
                    case 31:
                        requiredLevel = 15;
                        cooldown = 100; // 5秒冷却
                        break;
                    case 32:
                        requiredLevel = 25;
                        cooldown = 600; // 30秒冷却
                        break;

                    case 33: requiredLevel = 50; cooldown = 0; break;
                    case 34: requiredLevel = 20; cooldown = 0; break;
                    case 35: requiredLevel = 30; cooldown = 0; break;
                    case 36: requiredLevel = 40; cooldown = 600; break;
                    case 37: requiredLevel = 50; cooldown = 1200; break;
                    case 38: requiredLevel = 60; cooldown = 1200; break;
                    case 39: requiredLevel = 55; cooldown = 600; break;
                    // A requirement of 0 lets any level of zero or more cast this id.
                    case 40: requiredLevel = 0; cooldown = 5; break;
                    case 41: requiredLevel = 50; cooldown = 3600; break;
                    case 42: requiredLevel = 20; cooldown = 300; break;
                    case 43: requiredLevel = 60; cooldown = 24000; break;
                    case 44: requiredLevel = 70; cooldown = 900; break;
                    case 45: requiredLevel = 30; cooldown = 600; break;
                    case 46: requiredLevel = 50; cooldown = 600; break;
                    case 47: requiredLevel = 30; cooldown = 300; break;
                    case 48: requiredLevel = 50; cooldown = 600; break;
                    case 49: requiredLevel = 60; cooldown = 1200; break;
                    case 50: requiredLevel = 70; cooldown = 1200; break;
                    default: return;
                }

                // The comparison is inclusive: a level equal to requiredLevel casts.
                if (level >= requiredLevel) {
                    // 记录施法开始时间
                    player.getPersistentData().m_128356_("IsekaiCastStart_" + spellId, currentTime);
                    
                    // The IsekaiCastStart_ entry is written just before this call, so it is set
                    // even when executeSpell reports failure. isPressed is always true at this
                    // point. Only a true result stores the cooldown, sends SyncCooldownPacket with
                    // the duration rather than the end time, and plays effects.
                    boolean success = CustomSpellHandler.executeSpell(player, spellId, isPressed);
                    if (success) {
                        // 更新服务器端冷却
                        player.getPersistentData().m_128356_("IsekaiSummonCooldown_" + spellId, currentTime + cooldown);
                        
                        // 发包同步冷却给客户端
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncCooldownPacket(spellId, cooldown));

                    // Everything from here to the end of the id chain sits inside the success
                    // branch, so a failed cast gives no sound or particles.
                    Level origlevel = player.m_9236_();
                    // Effects need a ServerLevel; for any other Level type the cooldown is still
                    // stored and synced, but nothing is shown.
                    if (origlevel instanceof ServerLevel) {
                        ServerLevel level2 = (ServerLevel) origlevel;
                        // 生成召唤粒子
                        spawnSummonParticles(level2, player, spellId);
                        

                    // This chain covers ids 11–25 and 27–29, none of which has a branch in
                    // spawnSummonParticles, so each id gets effects from at most one of the two
                    // places. Ids 26 and 30–45 get none from either.
                    if (spellId == 11) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11889_, SoundSource.PLAYERS, 1.0F, 1.2F);
                        level2.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
                    } else if (spellId == 12) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.6F);
                        level2.m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 15, 0.2, 0.2, 0.2, 0.05);
                    } else if (spellId == 13) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0F, 0.9F);
                        level2.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.3, 0.5, 0.3, 0.02);
                    } else if (spellId == 14) {
                        level2.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.5, 0.5, 0.5, 0.2);
                    } else if (spellId == 15) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8F, 0.5F);
                        level2.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.6, 0.6, 0.6, 0.01);
                    } else if (spellId == 16) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.5F);
                        level2.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), 30, 0.3, 0.1, 0.3, 0.05);
                    } else if (spellId == 17) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11897_, SoundSource.PLAYERS, 1.0F, 1.2F);
                    } else if (spellId == 18) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_144205_, SoundSource.PLAYERS, 1.0F, 0.8F);
                    } else if (spellId == 19) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_12001_, SoundSource.PLAYERS, 1.5F, 0.5F);
                        level2.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 50, 0.5, 0.5, 0.5, 0.1);
                    } else if (spellId == 20) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.5F, 0.8F);
                    } else if (spellId == 21) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1.5F, 1.6F);
                        level2.m_8767_(ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.3, 0.5, 0.3, 0.05);
                    } else if (spellId == 22) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 0.5F);
                        level2.m_8767_(ParticleTypes.f_123785_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.1);
                    } else if (spellId == 23) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11823_, SoundSource.PLAYERS, 1.5F, 1.0F);
                        level2.m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.3, 0.5, 0.3, 0.05);
                    } else if (spellId == 24) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5F, 0.8F);
                        level2.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.4, 0.4, 0.4, 0.05);
                    } else if (spellId == 25) {
                        level2.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8F, 1.0F);
                        level2.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
                    } else if (spellId == 27) {
                        level2.m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.5, 0.5, 0.5, 0.2);
                    } else if (spellId == 28) {
                        level2.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.5, 0.5, 0.2);
                    } else if (spellId == 29) {
                        level2.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
                    }
                    }
                    }
                } else {
                    // On a failed level check the player gets the low_level message with
                    // requiredLevel, and neither a cooldown nor a cast start is written.
                    player.m_213846_(Component.m_237110_("message.mahouisekai.low_level", requiredLevel));
                }
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Takes the first matching branch, so the specific ids 2, 3, 5, 7, 8 and 10 are caught before
     * the ranged fallback at the end. Ids outside 0–10 and 46–50 match nothing and produce no
     * effect. handle calls it only after a successful cast on a ServerLevel.
     */
    private void spawnSummonParticles(ServerLevel level, ServerPlayer player, int spellId) {
        // 针对不同魔法/召唤物生成粒子效果
        if (spellId == 2) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.5F);
            for (int i = 0; i < 40; i++) {
                // Subtracting 0.5 before scaling centres the horizontal offsets on the player,
                // while the vertical offset is not centred.
                double offsetX = (level.f_46441_.m_188500_() - 0.5) * 2.0;
                double offsetY = level.f_46441_.m_188500_() * 2.0;
                double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 2.0;
                level.m_8767_(ParticleTypes.f_123785_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.05);
            }
        } else if (spellId == 3) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0F, 1.0F);
            for (int i = 0; i < 40; i++) {
                // This is the same scatter as id 2, but the horizontal scale of 3.0 makes the
                // cloud half as wide again.
                double offsetX = (level.f_46441_.m_188500_() - 0.5) * 3.0;
                double offsetY = level.f_46441_.m_188500_() * 2.0;
                double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 3.0;
                level.m_8767_(ParticleTypes.f_175827_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.05);
            }
        } else if (spellId == 5 || spellId == 7) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 0.8F);
            for (int i = 0; i < 60; i++) {
                double offsetX = (level.f_46441_.m_188500_() - 0.5) * 1.5;
                double offsetY = level.f_46441_.m_188500_() * 2.0;
                double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 1.5;
                // Both particle types use the same offsets, so each of the 60 points shows a pair
                // of particles at one spot.
                level.m_8767_(ParticleTypes.f_123755_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.02);
                level.m_8767_(ParticleTypes.f_123745_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.05);
            }
        } else if (spellId == 8) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0F, 0.6F);
            
            // 脚下环形效果
            double radius = 1.5;
            for (int i = 0; i < 40; i++) {
                // A step of 0.05π over 40 points spans 0 to 1.95π and closes the ring. Point 20
                // sits at angle π, opposite point 0.
                double angle = i * (Math.PI * 0.05);
                double x = player.m_20185_() + radius * Math.cos(angle);
                // The fixed height of 0.1 above the player's y keeps every ring point at one level
                // instead of scattering them.
                double y = player.m_20186_() + 0.1;
                double z = player.m_20189_() + radius * Math.sin(angle);
                
                level.m_8767_(ParticleTypes.f_123744_, x, y, z, 1, 0, 0.1, 0, 0.05);
                level.m_8767_(ParticleTypes.f_123762_, x, y, z, 1, 0, 0.1, 0, 0.05);
            }
        } else if (spellId == 10) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // 80 points with scales of 4.0 and 3.0 make the widest cloud in this method, with two
            // particles per point.
            for (int i = 0; i < 80; i++) {
                double offsetX = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                double offsetY = level.f_46441_.m_188500_() * 3.0;
                double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 4.0;
                level.m_8767_(ParticleTypes.f_123799_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.1);
                level.m_8767_(ParticleTypes.f_123760_, player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ, 1, 0, 0, 0, 0.5);
            }
        } else if (spellId >= 0 && spellId <= 10 || spellId >= 46 && spellId <= 50) { // 默认效果
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.2F);
            double radius = 1.2;
            for (int i = 0; i < 36; i++) {
                // 36 equal steps of 2π/36, which is ten degrees, place the points evenly on a ring
                // of radius 1.2, one unit above the player's y.
                double angle = i * (Math.PI * 2 / 36);
                double x = player.m_20185_() + radius * Math.cos(angle);
                double y = player.m_20186_() + 1.0;
                double z = player.m_20189_() + radius * Math.sin(angle);
                
                level.m_8767_(ParticleTypes.f_123809_, x, y, z, 1, 0, 0, 0, 0.1);
                level.m_8767_(ParticleTypes.f_123771_, x, y, z, 1, 0, 0, 0, 0.02);
            }
        }
    }
}
