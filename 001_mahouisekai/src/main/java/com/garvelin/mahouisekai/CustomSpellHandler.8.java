/*
 * Runs server-side spell effects: a short-range teleport along the player's gaze, a toggle for a
 * stored echo flag, reversal of nearby projectile and target motion, a silence value placed on a
 * looked-at entity, and a fake corpse shown only to nearby clients through packets. Three static
 * collections hold state between ticks: a list of delayed spell re-casts, and two maps from player
 * UUID to the level used to find that player again. Each tick method walks its collection and
 * removes entries whose player lookup returns null or whose player is not alive. Mending and
 * rejuvenation charge mana through consumeMana and drop their entry when it fails; echoes call
 * executeSpell with the IsekaiBypassMana flag set just for that call.
 */
package com.garvelin.mahouisekai;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "mahouisekai"
)
public class CustomSpellHandler {
   /**
    * Delayed re-casts waiting for their countdown; tickPendingEchos counts them down and removes
    * each one when it fires.
    */
   private static final List<CustomSpellHandler.PendingEcho> PENDING_ECHOS = new ArrayList();
   /**
    * Keyed by player UUID, with the level in which that player is looked up on each tick; a null
    * lookup in the stored level removes the entry.
    */
   private static final Map<UUID, ServerLevel> ACTIVE_MENDINGS = new HashMap();
   private static final Map<UUID, ServerLevel> ACTIVE_REJUVENATIONS = new HashMap();

   /**
    * Returns true after teleporting, or false after messaging the player when the gaze ray reaches
    * no block within 80 blocks.
    */
   private static boolean castSpatialShift(ServerPlayer player) {
      ServerLevel level = (ServerLevel)player.m_9236_();
      Vec3 start = player.m_146892_();
      Vec3 look = player.m_20154_();
      Vec3 dest = start.m_82549_(look.m_82490_(80.0));
      // The ray stops at block collision shapes and passes through fluids, so a player can shift
      // across water or lava.
      ClipContext ctx = new ClipContext(start, dest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
      BlockHitResult hit = level.m_45547_(ctx);
      if (hit.m_6662_() == HitResult.Type.MISS) {
         player.m_213846_(Component.m_237115_("message.mahouisekai.shift_too_far"));
         return false;
      } else {
         // Backing off 0.5 along the gaze keeps the destination on the player's side of the block
         // face that was hit, instead of inside that block.
         dest = hit.m_82450_().m_82546_(look.m_82490_(0.5));
         BlockPos destPos = BlockPos.m_274446_(dest);
         // Caps the descent at 32 blocks; the loop also stops at the level's lowest height, so a
         // shift over a deep drop lands in mid-air.
         int dropSearch = 0;

         // Drop down onto solid ground below the hit point
         while(level.m_8055_(destPos.m_7495_()).m_60812_(level, destPos.m_7495_()).m_83281_() && destPos.m_123342_() > level.m_141937_() && dropSearch < 32) {
            destPos = destPos.m_7495_();
            ++dropSearch;
         }

         // Caps the climb at 10 blocks; if two free blocks are still not found, the teleport goes
         // ahead at the last checked position.
         int safetyChecks = 0;

         // Climb up until there is two blocks of free space
         while((!level.m_8055_(destPos).m_60812_(level, destPos).m_83281_() || !level.m_8055_(destPos.m_7494_()).m_60812_(level, destPos.m_7494_()).m_83281_()) && safetyChecks < 10) {
            destPos = destPos.m_7494_();
            ++safetyChecks;
         }

         // Centres the player on the block in x and z, with y at the block's floor.
         dest = new Vec3((double)destPos.m_123341_() + 0.5, (double)destPos.m_123342_(), (double)destPos.m_123343_() + 0.5);
         level.m_8767_(ParticleTypes.f_123760_, start.f_82479_, start.f_82480_, start.f_82481_, 20, 0.3, 0.5, 0.3, -0.05);
         level.m_8767_(ParticleTypes.f_235900_, start.f_82479_, start.f_82480_, start.f_82481_, 10, 0.2, 0.2, 0.2, 0.05);
         // Three trail particles per block of travel: a 10-block shift gives steps 30, and i from
         // 0 to 30 places 31 particles at fractions i/30.
         int steps = (int)(start.m_82554_(dest) * 3.0);

         for(int i = 0; i <= steps; ++i) {
            double f = (double)i / (double)steps;
            Vec3 p = start.m_82549_(dest.m_82546_(start).m_82490_(f));
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
         }

         player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
         // Clears the fall distance built up before the shift so it is not applied on landing.
         player.f_19789_ = 0.0F;
         level.m_8767_(ParticleTypes.f_235902_, dest.f_82479_, dest.f_82480_ + 0.1, dest.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
         // The sound is placed at the player's new position because it runs after the teleport.
         level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.8F);
         return true;
      }
   }

   private static boolean toggleMagicEcho(ServerPlayer player) {
      // A missing key reads as false, so the first call turns the echo on; each later call flips
      // the stored value.
      boolean active = !player.getPersistentData().m_128471_("IsekaiMagicEchoActive");
      player.getPersistentData().m_128379_("IsekaiMagicEchoActive", active);
      if (active) {
         sendMsg(player, Component.m_237115_("message.mahouisekai.magic_echo_start"));
         player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0F, 1.0F);
      } else {
         sendMsg(player, Component.m_237115_("message.mahouisekai.magic_echo_end"));
         player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11824_, SoundSource.PLAYERS, 1.0F, 1.0F);
      }

      return true;
   }

   private static void triggerEchoVisuals(ServerPlayer player) {
      ServerLevel level = (ServerLevel)player.m_9236_();
      // Half a block behind the player, opposite the look direction; the particles below are
      // raised 1.2 to about chest height.
      Vec3 back = player.m_20182_().m_82546_(player.m_20154_().m_82490_(0.5));
      level.m_8767_(ParticleTypes.f_123746_, back.f_82479_, back.f_82480_ + 1.2, back.f_82481_, 15, 0.2, 0.4, 0.2, 0.02);
      level.m_8767_(ParticleTypes.f_123810_, back.f_82479_, back.f_82480_ + 1.2, back.f_82481_, 10, 0.2, 0.4, 0.2, 0.01);
      level.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
      level.m_8767_(ParticleTypes.f_123815_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 10, 0.4, 0.4, 0.4, 0.08);
      level.m_5594_(null, player.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.2F);
   }

   /**
    * Each call takes one tick off every echo; one made with ticksLeft 3 fires on the third call.
    * An echo whose owner is missing or not alive when it fires is dropped without casting.
    */
   private static void tickPendingEchos() {
      if (!PENDING_ECHOS.isEmpty()) {
         Iterator<CustomSpellHandler.PendingEcho> it = PENDING_ECHOS.iterator();

         while(it.hasNext()) {
            CustomSpellHandler.PendingEcho echo = (CustomSpellHandler.PendingEcho)it.next();
            --echo.ticksLeft;
            if (echo.ticksLeft <= 0) {
               // The echo is removed before its spell runs, so it fires once whether or not the
               // cast succeeds.
               it.remove();
               ServerPlayer player = (ServerPlayer)echo.level.m_46003_(echo.owner);
               if (player != null && player.m_6084_()) {
                  // The echoed cast is free of mana cost
                  player.getPersistentData().m_128379_("IsekaiBypassMana", true);
                  executeSpell(player, echo.spellId, true);
                  // Removing the flag right after the cast limits the free mana to this one echoed
                  // spell.
                  player.getPersistentData().m_128473_("IsekaiBypassMana");
               }
            }
         }

      }
   }

   /**
    * Each call repairs one durability point of one damaged item per mending player: the main-hand
    * item first, otherwise the first damaged armor piece in armor-slot order.
    */
   private static void tickManaMending() {
      if (!ACTIVE_MENDINGS.isEmpty()) {
         Iterator<Map.Entry<UUID, ServerLevel>> it = ACTIVE_MENDINGS.entrySet().iterator();

         while(it.hasNext()) {
            Map.Entry<UUID, ServerLevel> entry = (Map.Entry)it.next();
            ServerPlayer player = (ServerPlayer)((ServerLevel)entry.getValue()).m_46003_((UUID)entry.getKey());
            if (player != null && player.m_6084_()) {
               ServerLevel level = (ServerLevel)entry.getValue();
               ItemStack repairTarget = ItemStack.f_41583_;
               ItemStack main = player.m_21205_();
               if (main.m_41768_()) {
                  repairTarget = main;
               } else {
                  Iterator armorIterator = player.m_150109_().f_35975_.iterator();

                  while(armorIterator.hasNext()) {
                     ItemStack armor = (ItemStack)armorIterator.next();
                     if (armor.m_41768_()) {
                        repairTarget = armor;
                        break;
                     }
                  }
               }

               // With nothing damaged no points build up and no mana is spent; only a faint
               // particle shows, every 10 ticks of the player's tick count.
               if (repairTarget.m_41619_()) {
                  if (player.f_19797_ % 10 == 0) {
                     Vec3 chest = player.m_20182_().m_82520_(0.0, 1.2, 0.0).m_82549_(player.m_20154_().m_82490_(0.4));
                     level.m_8767_(ParticleTypes.f_123748_, chest.f_82479_, chest.f_82480_, chest.f_82481_, 2, 0.1, 0.1, 0.1, 0.0);
                  }
                  continue;
               }

               // Mana is paid in chunks of 100 once enough repair points have built up
               int currentPoints = player.getPersistentData().m_128451_("IsekaiMendingPoints");
               // Each repaired point adds 5, so 100 mana pays for 20 points of durability.
               // Example: 95 stored becomes 100, 100 mana is taken, and 0 is stored.
               currentPoints += 5;
               if (currentPoints >= 100) {
                  // When mana runs out the entry is removed before the points are saved or the
                  // item repaired, so that tick repairs nothing and the stored total stays below
                  // 100.
                  if (!consumeMana(player, 100)) {
                     it.remove();
                     continue;
                  }

                  currentPoints -= 100;
               }

               player.getPersistentData().m_128405_("IsekaiMendingPoints", currentPoints);
               repairTarget.m_41721_(repairTarget.m_41773_() - 1);
               if (player.f_19797_ % 3 == 0) {
                  // Pitch rises with repair progress from 0.5 to 1.5: max damage 100 with damage
                  // 40 left gives progress 0.6 and pitch 1.1.
                  float progress = (float)(repairTarget.m_41776_() - repairTarget.m_41773_()) / (float)repairTarget.m_41776_();
                  float pitch = 0.5F + progress * 1.0F;
                  level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3F, pitch);
               }

               Vec3 chest = player.m_20182_().m_82520_(0.0, 1.2, 0.0);
               // Half a block ahead at chest height, shifted 0.2 along the cross product of the
               // look direction and straight up, which is a sideways offset.
               Vec3 itemPos = chest.m_82549_(player.m_20154_().m_82490_(0.5)).m_82549_(player.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82490_(0.2));
               level.m_8767_(ParticleTypes.f_123767_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
               level.m_8767_(ParticleTypes.f_123749_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
               level.m_8767_(ParticleTypes.f_175827_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
               // Once the item has no damage left a completion burst plays; the next call picks
               // the next damaged item or goes idle.
               if (!repairTarget.m_41768_()) {
                  level.m_8767_(ParticleTypes.f_123747_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                  level.m_8767_(ParticleTypes.f_175829_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 15, 0.2, 0.2, 0.2, 0.05);
                  level.m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.7F, 2.0F);
               }
            } else {
               it.remove();
            }
         }
      }

   }

   /**
    * Each call adds 15 points, heals players in range every 20 ticks and cleanses one
    * non-beneficial effect per player every 60 ticks, all timed by the caster's own tick count.
    */
   private static void tickRejuvenationAura() {
      if (!ACTIVE_REJUVENATIONS.isEmpty()) {
         Iterator<Map.Entry<UUID, ServerLevel>> it = ACTIVE_REJUVENATIONS.entrySet().iterator();

         while(it.hasNext()) {
            Map.Entry<UUID, ServerLevel> entry = (Map.Entry)it.next();
            ServerPlayer player = (ServerPlayer)((ServerLevel)entry.getValue()).m_46003_((UUID)entry.getKey());
            if (player != null && player.m_6084_()) {
               ServerLevel level = (ServerLevel)entry.getValue();
               int currentPoints = player.getPersistentData().m_128451_("IsekaiRejuvPoints");
               currentPoints += 15;
               if (currentPoints >= 100) {
                  // Rounds the points down to whole hundreds; a stored value below 100 plus 15 is
                  // at most 114, so the charge is 100. Example: 90 + 15 = 105 costs 100 and leaves
                  // 5.
                  int manaCost = currentPoints / 100 * 100;
                  if (!consumeMana(player, manaCost)) {
                     it.remove();
                     continue;
                  }

                  currentPoints %= 100;
               }

               player.getPersistentData().m_128405_("IsekaiRejuvPoints", currentPoints);
               double radius;
               double cx;
               double cz;
               if (player.f_19797_ % 3 == 0) {
                  radius = 6.0;

                  // Rotating ring of particles marking the aura's edge
                  for(int i = 0; i < 24; ++i) {
                     double angle = (double)i * 0.2617993877991494 + (double)player.f_19797_ * 0.04;
                     cx = player.m_20185_() + radius * Math.cos(angle);
                     cz = player.m_20189_() + radius * Math.sin(angle);
                     level.m_8767_(ParticleTypes.f_175833_, cx, player.m_20186_() + 0.15, cz, 1, 0.0, 0.0, 0.0, 0.0);
                     level.m_8767_(ParticleTypes.f_123810_, cx, player.m_20186_() + 0.15, cz, 1, 0.0, 0.0, 0.0, 0.0);
                  }
               }

               level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 1, 0.3, 0.8, 0.3, 0.02);
               level.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 3, 0.4, 1.0, 0.4, 0.04);
               level.m_8767_(ParticleTypes.f_235898_, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 1, 0.2, 0.8, 0.2, 0.02);
               radius = 6.0;
               // Grows the caster's bounding box by 6 blocks across and 3 blocks up and down; the
               // caster is inside it and is healed and cleansed too.
               AABB zone = player.m_20191_().m_82377_(radius, 3.0, radius);
               if (player.f_19797_ % 20 == 0) {
                  level.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.6F, 1.0F);
                  level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.3F, 1.8F);
                  // Only server players in the zone are healed, 3.0 health each; other living
                  // entities are not affected.
                  Iterator healIterator = level.m_45976_(ServerPlayer.class, zone).iterator();

                  while(healIterator.hasNext()) {
                     ServerPlayer target = (ServerPlayer)healIterator.next();
                     target.m_5634_(3.0F);
                     level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 0.2, target.m_20189_(), 5, 0.3, 0.6, 0.3, 0.02);
                  }
               }

               // Every three seconds, remove one random harmful effect from each player in range
               if (player.f_19797_ % 60 == 0) {
                  Iterator cleanseIterator = level.m_45976_(ServerPlayer.class, zone).iterator();

                  while(cleanseIterator.hasNext()) {
                     ServerPlayer target = (ServerPlayer)cleanseIterator.next();
                     List<MobEffect> badEffects = new ArrayList();
                     target.m_21220_().forEach((effect) -> {
                        // Effects whose type fails the beneficial check are collected, so neutral
                        // effects are candidates as well as harmful ones.
                        if (!effect.m_19544_().m_19486_()) {
                           badEffects.add(effect.m_19544_());
                        }

                     });
                     if (!badEffects.isEmpty()) {
                        // Shuffling and taking the first entry picks one effect at random; a
                        // player with none is skipped.
                        Collections.shuffle(badEffects);
                        target.m_21195_((MobEffect)badEffects.get(0));
                     }
                  }
               }
               // Skips the removal below, so only entries whose player is missing or not alive, or
               // who ran out of mana above, leave the map.
               continue;
            }

            it.remove();
         }
      }

   }

   private static boolean castVectorInversion(ServerPlayer player) {
      ServerLevel level = (ServerLevel)player.m_9236_();
      boolean inverted = false;
      // Projectiles are searched in the caster's bounding box grown by 3 blocks on every side.
      AABB box = player.m_20191_().m_82400_(3.0);

      Vec3 motion;
      for(Iterator projectileIterator = level.m_45976_(Projectile.class, box).iterator(); projectileIterator.hasNext(); ) {
         Projectile proj = (Projectile)projectileIterator.next();
         // Projectiles the caster owns are left alone; any other is reversed and then owned by the
         // caster.
         if (proj.m_19749_() != player) {
            // Reverses the velocity and scales it by 1.5, then caps its length at 2: a speed of
            // 1.0 becomes 1.5, while a speed of 2.0 would become 3.0 and is cut to 2.0.
            motion = proj.m_20184_().m_82490_(-1.5);
            if (motion.m_82553_() > 2.0) {
               motion = motion.m_82541_().m_82490_(2.0);
            }

            proj.m_20256_(motion);
            proj.m_5602_(player);
            proj.f_19812_ = true;
            level.m_8767_(ParticleTypes.f_235902_, proj.m_20185_(), proj.m_20186_(), proj.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            inverted = true;
         }
      }

      // The target check runs even when projectiles were already reversed, so one cast can do
      // both.
      LivingEntity target = getRaytraceTarget(player, 12.0);
      if (target != null) {
         // Ender dragons and entities failing the check only get a weak reversal
         double scalar = target instanceof EnderDragon || !target.m_6072_() ? -0.5 : -1.5;
         // The same cap of 2 applies: a target moving at 1.0 is pushed back at 1.5 under the
         // strong scalar, or 0.5 under the weak one.
         motion = target.m_20184_().m_82490_(scalar);
         if (motion.m_82553_() > 2.0) {
            motion = motion.m_82541_().m_82490_(2.0);
         }

         target.m_20256_(motion);
         target.f_19864_ = true;
         level.m_8767_(ParticleTypes.f_235902_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
         inverted = true;
      }

      // The cast succeeds if anything was reversed; otherwise the player is told there was no
      // target and false is returned.
      if (inverted) {
         level.m_5594_(null, player.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.5F, 1.0F);
         level.m_5594_(null, player.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 1.0F, 0.8F);

         for(int i = 0; i < 20; ++i) {
            // 20 points spaced π/10 apart make a full ring of radius 1.5 around the caster.
            double angle = (double)i * 0.3141592653589793;
            double x = player.m_20185_() + Math.cos(angle) * 1.5;
            double z = player.m_20189_() + Math.sin(angle) * 1.5;
            level.m_8767_(ParticleTypes.f_123796_, x, player.m_20186_() + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123766_, x, player.m_20186_() + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
         }

         return true;
      } else {
         player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
         return false;
      }
   }

   private static boolean castEnchantSilence(ServerPlayer player) {
      LivingEntity target = getRaytraceTarget(player, 16.0);
      if (target != null) {
         // Writes 120 over any existing value, so casting again on a silenced target resets the
         // value instead of adding to it.
         target.getPersistentData().m_128405_("IsekaiSilenced", 120);
         ServerLevel level = (ServerLevel)player.m_9236_();
         level.m_5594_(null, target.m_20183_(), SoundEvents.f_11998_, SoundSource.PLAYERS, 1.5F, 1.0F);
         level.m_5594_(null, target.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 1.5F, 0.8F);
         level.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 2.5, target.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
         return true;
      } else {
         player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
         return false;
      }
   }

   /**
    * Builds a fake player with a fresh random UUID but the caster's name and profile properties,
    * placed at the caster's position and rotation. It is sent only to clients as packets and is
    * not added to the level here.
    */
   private static void spawnFakeCorpse(ServerPlayer realPlayer) {
      ServerLevel level = (ServerLevel)realPlayer.m_9236_();
      UUID fakeUuid = UUID.randomUUID();
      GameProfile fakeProfile = new GameProfile(fakeUuid, realPlayer.m_6302_());
      fakeProfile.getProperties().putAll(realPlayer.m_36316_().getProperties());
      FakePlayer fakePlayer = new FakePlayer(level, fakeProfile);
      fakePlayer.m_7678_(realPlayer.m_20185_(), realPlayer.m_20186_(), realPlayer.m_20189_(), realPlayer.m_146908_(), realPlayer.m_146909_());
      // The player-info packet goes first so the client knows the fake profile before the entity
      // spawn refers to it; the death event comes last, once the entity exists on the client.
      ClientboundPlayerInfoUpdatePacket infoPacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, fakePlayer);
      ClientboundAddEntityPacket spawnPacket = new ClientboundAddEntityPacket(fakePlayer);
      // Entity event 3 plays the death animation on clients
      ClientboundEntityEventPacket deathPacket = new ClientboundEntityEventPacket(fakePlayer, (byte)3);
      Iterator viewerIterator = level.m_6907_().iterator();

      // Only players within 64 blocks see the corpse
      while(viewerIterator.hasNext()) {
         ServerPlayer viewer = (ServerPlayer)viewerIterator.next();
         // Compares squared distance against 64 × 64; the caster is at distance zero, so the
         // caster also sees the corpse.
         if (viewer.m_20280_(realPlayer) < 4096.0) {
            viewer.f_8906_.m_9829_(infoPacket);
            viewer.f_8906_.m_9829_(spawnPacket);
            viewer.f_8906_.m_9829_(deathPacket);
         }
      }

   }

   /**
    * One delayed re-cast: the level used to find the owner again, the owner's UUID, the spell id
    * passed to executeSpell, and the ticks left before it fires.
    */
   private static class PendingEcho {
      ServerLevel level;
      UUID owner;
      int spellId;
      int ticksLeft;

      PendingEcho(ServerLevel l, UUID o, int s, int t) {
         this.level = l;
         this.owner = o;
         this.spellId = s;
         this.ticksLeft = t;
      }
   }
}
