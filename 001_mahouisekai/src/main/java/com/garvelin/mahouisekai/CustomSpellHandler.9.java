/*
 * Server-side spell logic for a fake-death escape, a phantom "desync" slash and a shadow-summoning
 * system, all driven through static methods that act on a ServerPlayer. castDeathHallucination and
 * castDesyncSlash act at once, but the slash also queues slime clones in DESYNC_PHANTOMS, which
 * tickDesyncPhantoms counts down and despawns on later calls. The shadow system keeps its
 * per-player state in persistent data: a mode number and a comma-separated inventory of entity
 * registry ids, where repeated ids count as extra copies. cycleShadowMode advances the mode and
 * executeShadowMode acts on it, trapping, recalling or summoning. Summoned mobs are tracked in the
 * shared ACTIVE_SHADOWS list until they are released or recalled.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All state lives in static fields shared by every player and level, so each shadow loop filters
 * entries by owner UUID rather than relying on separate lists.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {
    
    // --- Position History Map ---
    // Weak keys, so entries go away once the entity is no longer referenced
    private static final Map<LivingEntity, List<Vec3>> POS_HISTORY = new WeakHashMap<>();

    // --- Desync Phantoms Tracker ---
    private static final List<DesyncPhantom> DESYNC_PHANTOMS = new ArrayList<>();

    /**
     * One record per slime clone from castDesyncSlash, pairing the entity with the level used for
     * its particles and a countdown; target and caster UUIDs are kept alongside.
     */
    private static class DesyncPhantom {
        ServerLevel level;
        Slime entity;
        UUID targetId;
        float damageTaken;
        int ticksLeft;
        UUID ownerId;

        DesyncPhantom(ServerLevel level, Slime entity, UUID targetId, UUID ownerId) {
            this.level = level;
            this.entity = entity;
            this.targetId = targetId;
            this.ownerId = ownerId;
            this.damageTaken = 0;
            // Decremented once per tickDesyncPhantoms call, so the clone is removed on the
            // hundredth call unless it stops being alive sooner.
            this.ticksLeft = 100; // 5 seconds
        }
    }

    /**
     * Always returns true; the steps run in order: effects, the fake-death flag, the aggro wipe,
     * sounds and particles, the corpse, then the backward snap.
     */
    private static boolean castDeathHallucination(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        
        // 1. Apply Invisibility and Speed
        // Invisibility for 4 seconds (80 ticks)
        // Speed II (Amplifier 1) for 4 seconds (80 ticks)
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 80, 0, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 1, false, false, true));
        
        // Flag the fake death state
        player.getPersistentData().m_128379_("IsekaiFakeDeath", true);
        
        // 2. Wipe enemy aggro immediately
        AABB searchBox = player.m_20191_().m_82400_(24.0D);
        // The search box is the player's bounding box grown by 24 blocks on each side; only mobs
        // whose current target is this player are cleared, and every other mob keeps its target.
        for (Mob mob : level.m_45976_(Mob.class, searchBox)) {
            if (mob.m_5448_() == player) {
                mob.m_6710_(null);
            }
        }

        // 3. VFX & SFX: Fake Death
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12322_, SoundSource.PLAYERS, 1.0f, 1.0f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0f, 0.5f); // Low pitch
        level.m_8767_(ParticleTypes.f_123747_, 
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123798_, 
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 
                30, 0.5D, 0.5D, 0.5D, 0.1D);

        // Runs before the backward snap below, while the player is still at the spot where the
        // death effects played.
        spawnFakeCorpse(player);

        // 5. Snap the player backwards
        Vec3 backDir = player.m_20154_().m_82541_().m_82490_(-3.0D);
        player.m_20334_(backDir.f_82479_, 0.2D, backDir.f_82481_);
        player.f_19864_ = true;
        
        return true;
    }

    /**
     * Looks for a target within 16 blocks; on a miss it sends a message and returns false without
     * spawning anything.
     */
    private static boolean castDesyncSlash(ServerPlayer player) {
        LivingEntity target = getRaytraceTarget(player, 16.0D);
        
        if (target != null) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.5F, 1.5F);
            
            // 1. Get target's oldest recorded position
            Vec3 targetPastPos = target.m_20182_(); // Fallback if history is empty
            if (POS_HISTORY.containsKey(target) && !POS_HISTORY.get(target).isEmpty()) {
                targetPastPos = POS_HISTORY.get(target).get(0);
            }

            // 2. Spawn 3 Phantom Clones at these past positions
            for (int i = 0; i < 3; i++) {
                // Add a slight random offset so the 3 phantoms don't overlap perfectly
                Vec3 spawnPos = targetPastPos.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 2.0D, 0.0D, (level.f_46441_.m_188500_() - 0.5D) * 2.0D);
                
                Entity entity = EntityType.f_20526_.m_20615_(level);
                // The pattern check guards the cast, so only a Slime result is configured, spawned
                // and tracked.
                if (entity instanceof Slime phantom) {
                    phantom.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0.0F, 0.0F);
                    phantom.m_7839_(2, true); // Make it Slime Size 2 (Medium-Large)
                    phantom.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 200, 0, false, false, false));
                    phantom.m_20242_(true);
                    phantom.m_21557_(true);
                    phantom.m_20225_(true);
                    
                    // Tag it with its target
                    phantom.getPersistentData().m_128362_("DesyncTarget", target.m_20148_());
                    // The clone is added to the world before it is queued, so the first tick call
                    // already sees a live entity.
                    level.m_7967_(phantom);
                    DESYNC_PHANTOMS.add(new DesyncPhantom(level, phantom, target.m_20148_(), player.m_20148_()));
                }
            }
            
            return true;
        } else {
            player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
            return false;
        }
    }

    /**
     * Uses the iterator's remove so finished clones can be dropped while the list is being walked.
     * Starting at 100, particle bursts fire at 95, 90, down to 0, which is twenty bursts for a
     * clone that lasts its full time.
     */
    private static void tickDesyncPhantoms() {
        Iterator<DesyncPhantom> it = DESYNC_PHANTOMS.iterator();
        while (it.hasNext()) {
            DesyncPhantom dp = it.next();
            dp.ticksLeft--;
            
            if (dp.ticksLeft % 5 == 0) {
                dp.level.m_8767_(ParticleTypes.f_235898_, 
                    dp.entity.m_20185_(), dp.entity.m_20186_() + 1.0D, dp.entity.m_20189_(), 3, 0.2D, 0.5D, 0.2D, 0.01D);
                dp.level.m_8767_(ParticleTypes.f_123789_, 
                    dp.entity.m_20185_(), dp.entity.m_20186_() + 1.0D, dp.entity.m_20189_(), 2, 0.2D, 0.5D, 0.2D, 0.01D);
            }

            // Expiry and a failed m_6084_ check are both handled here; the clone is discarded and
            // dropped from tracking in either case.
            if (dp.ticksLeft <= 0 || !dp.entity.m_6084_()) {
                dp.entity.m_146870_();
                it.remove();
            }
        }
    }

    // --- Strategos Shadow System ---
    private static class ActiveShadow {
        Mob entity;
        UUID ownerId;
        int slotCost;
        String shadowType;

        ActiveShadow(Mob entity, UUID ownerId, int slotCost, String shadowType) {
            this.entity = entity;
            this.ownerId = ownerId;
            this.slotCost = slotCost;
            this.shadowType = shadowType;
        }
    }
    private static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();

    /**
     * Checks substrings of the registry id in a fixed order, and the first match wins, so
     * "minecraft:ender_dragon" scores 10 because dragon is tested first,
     * "minecraft:wither_skeleton" scores 7, and "minecraft:iron_golem" scores 3.
     */
    private static int getShadowCost(String type) {
        if (type.contains("dragon")) return 10;
        if (type.contains("wither") || type.contains("warden")) return 7;
        if (type.contains("ravager") || type.contains("evoker") || type.contains("enderman") || type.contains("golem")) return 3;
        return 1; // Base cost for every other type
    }

    /**
     * Maps a title key to a cost ceiling; villager and any unknown title both get 0.
     */
    private static int getMaxAllowedShadowCost(String title) {
        switch (title) {
            case "title.mahouisekai.hero": return 10;
            case "title.mahouisekai.archmage": return 10;
            case "title.mahouisekai.high_mage": return 7;
            case "title.mahouisekai.mage_master": return 5;
            case "title.mahouisekai.adept_mage": return 3;
            case "title.mahouisekai.adventurer": return 3;
            case "title.mahouisekai.novice_mage": return 1;
            case "title.mahouisekai.gifted": return 1;
            case "title.mahouisekai.villager": return 0;
            default: return 0;
        }
    }

    /**
     * Multiplier applied to a summoned mob's health and attack attributes; with the adventurer
     * title, a base value of 20 becomes 10.
     */
    private static float getShadowScaling(String title) {
        switch (title) {
            case "title.mahouisekai.hero": return 1.0f;       // 100%
            case "title.mahouisekai.archmage": return 0.95f;  // 95%
            case "title.mahouisekai.high_mage": return 0.85f; // 85%
            case "title.mahouisekai.mage_master": return 0.75f; // 75%
            case "title.mahouisekai.adept_mage": return 0.65f;  // 65%
            case "title.mahouisekai.adventurer": return 0.50f; // 50%
            case "title.mahouisekai.gifted": return 0.35f;      // 35%
            case "title.mahouisekai.novice_mage": return 0.20f;  // 20%
            default: return 0.0f; // Villager and unknown titles 0%
        }
    }

    /**
     * Advances the stored mode by one and wraps past the last summon slot. Modes 0 to 2 are fixed,
     * and each distinct inventory id adds one mode. Always returns true.
     */
    private static boolean cycleShadowMode(ServerPlayer player) {
        int currentMode = player.getPersistentData().m_128451_("IsekaiShadowMode");
        String inv = player.getPersistentData().m_128461_("IsekaiShadowInventory");
        
        List<String> uniqueShadows = new ArrayList<>();
        if (inv != null && !inv.isEmpty()) {
            // Entries are trimmed, and only the first sighting of each id is kept, so the mode
            // order follows first appearance in the inventory string.
            for (String s : inv.split(",")) {
                if (!s.trim().isEmpty() && !uniqueShadows.contains(s.trim())) uniqueShadows.add(s.trim());
            }
        }
        // For the inventory "minecraft:zombie,minecraft:zombie,minecraft:skeleton" there are two
        // unique ids, so maxMode is 4 and the cycle runs 0, 1, 2, 3 (zombie), 4 (skeleton), then
        // back to 0.
        int maxMode = 2 + uniqueShadows.size(); // Trap(0), Recall(1), Overlord(2), + Types
        
        currentMode++;
        // A stored mode left above a smaller new maximum, after the inventory shrank, also wraps
        // to 0 here, so the index used below stays inside the list.
        if (currentMode > maxMode) currentMode = 0; // Loops back to Trapping Mode
        
        player.getPersistentData().m_128405_("IsekaiShadowMode", currentMode);
        player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show UI for 2 seconds
        
        if (currentMode == 0) {
            sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_mode.trap"), true);
        } else if (currentMode == 1) {
            sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_mode.recall"), true);
        } else if (currentMode == 2) {
            sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_mode.overlord"), true);
        } else {
            String type = uniqueShadows.get(currentMode - 3);
            // The registry id string is looked up again to get the display name placed in the
            // summon message.
            Component name = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(type)).m_20676_();
            sendMsg(player, Component.m_237110_("message.mahouisekai.shadow_mode.summon", name), true);
        }
        
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1.0F, 1.2F);
        return true;
    }

    /**
     * Dispatches on the stored mode: 0 traps or releases, 1 recalls, 2 starts overlord, and 3 or
     * more summons the matching inventory type. Returns true only when the chosen action took
     * effect, with recall as the exception.
     */
    private static boolean executeShadowMode(ServerPlayer player) {
        int mode = player.getPersistentData().m_128451_("IsekaiShadowMode");
        ServerLevel level = (ServerLevel) player.m_9236_();
        
        if (mode == 0) { // --- TRAPPING MODE ---
            LivingEntity target = getRaytraceTarget(player, 25.0D);
            if (target != null && target.m_6084_()) {
                // Is it already owned BY US?
                if (target.getPersistentData().m_128441_("IsekaiShadowOwner") && target.getPersistentData().m_128342_("IsekaiShadowOwner").equals(player.m_20148_())) {
                    target.getPersistentData().m_128379_("IsekaiRecalled", true);
                    String typeStr = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()).toString();
                    
                    // Remove 1 instance of it from the Grimoire
                    String inv = player.getPersistentData().m_128461_("IsekaiShadowInventory");
                    if (inv != null && !inv.isEmpty()) {
                        // The list is copied into an ArrayList because a list from Arrays.asList
                        // cannot shrink; remove(Object) drops only the first equal entry, so
                        // "a,b,a" minus "a" becomes "b,a".
                        List<String> list = new ArrayList<>(Arrays.asList(inv.split(",")));
                        list.remove(typeStr);
                        player.getPersistentData().m_128359_("IsekaiShadowInventory", String.join(",", list));
                    }

                    level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 30, 0.5, 0.5, 0.5, 0.05);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 0.5f, 1.5f);
                    target.m_146870_();
                    ACTIVE_SHADOWS.removeIf(s -> s.entity == target);
                    player.getPersistentData().m_128405_("IsekaiUIOverride", 40);
                    sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_released"), true);
                    return true;
                }
                
                // Mark the target
                target.getPersistentData().m_128379_("IsekaiSoulTarget", true);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 1.0f);
                level.m_8767_(ParticleTypes.f_235898_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 15, 0.5, 0.5, 0.5, 0.05);
                player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show tooltip
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mark_applied"), true);
                return true;
            } else {
                player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show tooltip
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_no_target"), true);
                return false;
            }
        } else if (mode == 1) { // --- RECALL ALL MODE ---
            // Returns true even when the player owns no shadows, but the sound and message play
            // only if at least one was removed.
            boolean recalledAny = false;
            Iterator<ActiveShadow> it = ACTIVE_SHADOWS.iterator();
            while (it.hasNext()) {
                ActiveShadow shadow = it.next();
                if (shadow.ownerId.equals(player.m_20148_())) {
                    level.m_8767_(ParticleTypes.f_123759_, shadow.entity.m_20185_(), shadow.entity.m_20186_() + 1, shadow.entity.m_20189_(), 10, 0.2, 0.5, 0.2, 0.05);
                    shadow.entity.getPersistentData().m_128379_("IsekaiRecalled", true);
                    shadow.entity.m_146870_();
                    it.remove();
                    recalledAny = true;
                }
            }
            if (recalledAny) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.5f);
                player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show tooltip
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_all_recalled"), true);
            }
            return true;
        } else if (mode == 2) { // --- SHADOW OVERLORD MODE ---
            // Overlord needs at least one owned shadow. If consumeMana reports failure, control
            // falls through to the final return false with no message.
            boolean hasShadows = false;
            for (ActiveShadow shadow : ACTIVE_SHADOWS) {
                if (shadow.ownerId.equals(player.m_20148_())) {
                    hasShadows = true;
                    break;
                }
            }
            if (hasShadows) {
                // The player engages the overlord state for 10 seconds, but it costs 500 mana to initialize!
                if (consumeMana(player, 500)) {
                    // IsekaiShadowOverload is set to 200, the ten seconds described above.
                    player.getPersistentData().m_128405_("IsekaiShadowOverload", 200);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.5f);
                    player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show tooltip
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_overlord_active"), true);
                    return true;
                }
            } else {
                player.getPersistentData().m_128405_("IsekaiUIOverride", 40); // Show tooltip
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_no_summons"), true);
                return false;
            }
        } else { // --- SUMMON MODES ---
            String title = player.getPersistentData().m_128461_("IsekaiTitle");
            // The villager title is refused outright, before the inventory is read.
            if (title.equals("title.mahouisekai.villager")) {
                player.m_213846_(Component.m_237115_("message.mahouisekai.shadow_cannot_control"));
                return false;
            }
            
            String inv = player.getPersistentData().m_128461_("IsekaiShadowInventory");
            if (inv != null && !inv.isEmpty()) {
                List<String> uniqueShadows = new ArrayList<>();
                for (String s : inv.split(",")) {
                    if (!s.trim().isEmpty() && !uniqueShadows.contains(s.trim())) uniqueShadows.add(s.trim());
                }
                
                // A mode that points past the current unique list resets the player to trapping
                // mode and fails quietly.
                if (mode - 3 >= uniqueShadows.size()) {
                    player.getPersistentData().m_128405_("IsekaiShadowMode", 0);
                    return false;
                }
                
                String typeToSummon = uniqueShadows.get(mode - 3);
                
                // Copy limit per mob type: no more active than held in the inventory
                int totalInInv = 0;
                // Copy limit: with "zombie,zombie,skeleton" in the inventory and two owned zombie
                // shadows active, a third zombie summon is refused.
                for (String s : inv.split(",")) if (s.trim().equals(typeToSummon)) totalInInv++;
                
                int activeCount = 0;
                for (ActiveShadow shadow : ACTIVE_SHADOWS) {
                    if (shadow.ownerId.equals(player.m_20148_()) && shadow.shadowType.equals(typeToSummon)) activeCount++;
                }
                if (activeCount >= totalInInv) {
                    player.getPersistentData().m_128405_("IsekaiUIOverride", 40);
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_limit_reached"), true);
                    return false;
                }

                float scale = getShadowScaling(title);

                // The id resolves through an Optional, so an id that does not resolve spawns
                // nothing, yet the method still returns true.
                EntityType.m_20632_(typeToSummon).ifPresent(entityType -> {
                    Entity spawn = entityType.m_20615_(level);
                    if (spawn instanceof Mob mob) {
                        Vec3 look = player.m_20154_().m_82541_().m_82490_(2.0D);
                        // Placed two blocks ahead of the player along the horizontal facing
                        // direction, at the player's own height.
                        mob.m_6027_(player.m_20185_() + look.f_82479_, player.m_20186_(), player.m_20189_() + look.f_82481_);
                        
                        mob.getPersistentData().m_128362_("IsekaiShadowOwner", player.m_20148_());
                        
                        AttributeInstance hpAttr = mob.m_21051_(Attributes.f_22276_);
                        // The attributes are null-checked because not every mob type has both
                        // attributes; each one present is multiplied by the title's scale.
                        if (hpAttr != null) hpAttr.m_22100_(hpAttr.m_22115_() * scale);
                        AttributeInstance dmgAttr = mob.m_21051_(Attributes.f_22281_);
                        if (dmgAttr != null) dmgAttr.m_22100_(dmgAttr.m_22115_() * scale);
                        
                        // Runs after the scaling, so the value read back reflects the scaled
                        // maximum.
                        mob.m_21153_(mob.m_21233_());
                        level.m_7967_(mob);
                        
                        // Recorded only after the mob is spawned, which lets the copy-limit count
                        // above include it on the next summon.
                        ACTIVE_SHADOWS.add(new ActiveShadow(mob, player.m_20148_(), getShadowCost(typeToSummon), typeToSummon));
                        
                        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11868_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        level.m_8767_(ParticleTypes.f_235900_, mob.m_20185_(), mob.m_20186_() + 1.0D, mob.m_20189_(), 20, 0.5D, 0.5D, 0.5D, 0.1D);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every shadow this player owns, without sound or message; particles are shown only
     * when the shadow's level is a ServerLevel, but each shadow is flagged as recalled, despawned
     * and untracked either way.
     */
    private static void recallShadows(ServerPlayer player) {
        Iterator<ActiveShadow> it = ACTIVE_SHADOWS.iterator();
        while (it.hasNext()) {
            ActiveShadow shadow = it.next();
            if (shadow.ownerId.equals(player.m_20148_())) {
                if (shadow.entity.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123759_, shadow.entity.m_20185_(), shadow.entity.m_20186_() + 1, shadow.entity.m_20189_(), 10, 0.2, 0.5, 0.2, 0.05);
                }
                shadow.entity.getPersistentData().m_128379_("IsekaiRecalled", true);
                shadow.entity.m_146870_();
                it.remove();
            }
        }
    }
}
