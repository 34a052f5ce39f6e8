/*
 * Runs the server side of the awakening, spell and mana progression, keeping its progression state
 * as keys in each player's persistent NBT compound. An awakening starts when the player earns a
 * mahoutsukai advancement, or when the once-per-second check in the tick handler succeeds; either
 * path sets AwakeningTimer. The tick handler counts that timer down with sounds and particles,
 * then calls completeAwakening to roll talent levels, title, affinity and starting spells. After
 * that, the tick handler tracks the highest level reached, grows mana capacity along
 * calculateMaxMana and calls checkLevelUnlocks for bonus spells; it also drives the ascension beam
 * and a once-per-dawn mana refill. Clone, login and dimension-change handlers carry keys across
 * death, migrate and resync older players, and return players leaving the reality-marble dimension
 * to a stored position.
 */
package com.garvelin.mahouisekai;

import java.util.List;
import java.util.Random;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-side event handlers for the Mahou Isekai awakening, progression and mana systems.
 * <p>
 * All state is kept in the player's persistent NBT and synchronized only to the owning client.
 * </p>
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "mahouisekai", bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.FORGE)
public class IsekaiServerEvents {

    /**
     * One shared generator serves the talent roll, the affinity roll, the random spell picks and
     * the beam jitter.
     */
    private static final Random RANDOM = new Random();

    /**
     * Every spell loop runs over IDs 0 to this value minus one. It must match the length of
     * SERVER_SPELL_KEYS and the cases in getSpellWeight, because checkLevelUnlocks indexes the key
     * array with rolled IDs.
     */
    private static final int TOTAL_SPELLS_COUNT = 51; // Spell IDs 0-50
    /**
     * The array index is the spell ID. For example, index 31 is elemental_strike, which every
     * awakening grants, and index 29 is fortune_gift, which ties to the IsekaiFortuneGift key read
     * in onXpPickup.
     */
    private static final String[] SERVER_SPELL_KEYS = {
            "spell.mahouisekai.fay_sight", "spell.mahouisekai.gandr", "spell.mahouisekai.rho_aias",
            "spell.mahouisekai.boundary", "spell.mahouisekai.possess_entity", "spell.mahouisekai.disorientation",
            "spell.mahouisekai.prediction", "spell.mahouisekai.mystic_staff", "spell.mahouisekai.black_flame", 
            "spell.mahouisekai.fallen_down",
            "spell.mahouisekai.reality_marble", "spell.mahouisekai.pocket_dimension", 
            "spell.mahouisekai.flash_step", "spell.mahouisekai.invisibility", "spell.mahouisekai.lightning_strike",
            "spell.mahouisekai.gravity_well", "spell.mahouisekai.aether_walk", 
            "spell.mahouisekai.transposition", "spell.mahouisekai.frost_nova", "spell.mahouisekai.railgun",
            "spell.mahouisekai.domain_expansion", "spell.mahouisekai.recall", 
            "spell.mahouisekai.za_warudo", "spell.mahouisekai.mana_link", "spell.mahouisekai.annihilation_sphere", 
            "spell.mahouisekai.chrono_stasis", "spell.mahouisekai.mana_shield", 
            "spell.mahouisekai.blood_rage", "spell.mahouisekai.spatial_slash", "spell.mahouisekai.fortune_gift",
            "spell.mahouisekai.vampiric_touch", "spell.mahouisekai.elemental_strike", 
            "spell.mahouisekai.spatial_shift", "spell.mahouisekai.magic_echo", "spell.mahouisekai.mana_mending",
            "spell.mahouisekai.rejuvenation_aura", "spell.mahouisekai.vector_inversion", 
            "spell.mahouisekai.enchant_silence", "spell.mahouisekai.death_hallucination", "spell.mahouisekai.desync_slash",
            "spell.mahouisekai.shadow_summons", "spell.mahouisekai.leyline_navigation", 
            "spell.mahouisekai.harvest_aura", "spell.mahouisekai.explosion", "spell.mahouisekai.damage_deferral",
            "spell.mahouisekai.gravity_tax", "spell.mahouisekai.treasury_projection", 
            "spell.mahouisekai.projection", "spell.mahouisekai.damage_replication", "spell.mahouisekai.borrowed_authority",
            "spell.mahouisekai.mystic_eyes"
    };

    /**
     * Calculates the target mahou capacity for a given character level.
     * Defines the piecewise power-scaling curve.
     */
    public static int calculateMaxMana(int level) {
        // Each segment starts where the previous one ends, so capacity growth never jumps. Level
        // 30 gives 4500, level 80 gives 4500 + 50 * 80 = 8500, level 100 gives 8500 + 20 * 40 =
        // 9300, and level 110 gives 9400. Level 0 gives 0.
        if (level <= 30) {
            return (level * 150); 
        } else if (level <= 80) {
            // From level 31 to 80 each level adds 80 capacity, down from 150 per level in the
            // first segment.
            return (4500 + (level - 30) * 80); 
        } else if (level <= 100) {
            // Starts at 8500 to stay continuous with the Level 80 breakpoint
            return (8500 + (level - 80) * 40); 
        } else {
            // Past level 100 each level adds only 10, so the curve keeps rising but flattens.
            return (9300 + (level - 100) * 10); // Above Level 100
        }
    }

    /**
     * Prefixes the player's display name with their translated class title.
     * Displays the class title followed by the player's real name (\u00a7r resets formatting).
     */
    @SubscribeEvent
    public static void onNameFormat(net.minecraftforge.event.entity.player.PlayerEvent.NameFormat event) {
        // Only players carrying IsekaiTitle get a changed display name; everyone else keeps the
        // default name the event already holds.
        net.minecraft.nbt.CompoundTag persistentData = event.getEntity().getPersistentData();
        if (persistentData.m_128441_("IsekaiTitle")) {
            String titleKey = persistentData.m_128461_("IsekaiTitle");
            String originalName = event.getUsername().getString(); // Extract raw text to prevent cyan/color inheritance
            
            // The title is stored as a translation key, not as text, so each client renders it in
            // its own language.
            net.minecraft.network.chat.Component translatedTitle = net.minecraft.network.chat.Component.m_237115_(titleKey);
            
            // Title + space + formatting reset (\u00a7r) + the player's real name
            event.setDisplayname(
                net.minecraft.network.chat.Component.m_237113_("")
                    .m_7220_(translatedTitle)
                    .m_130946_(" \u00a7r" + originalName) // \u00a7r resets formatting entirely, removing Aqua/Underline
            );
        }
    }


    /**
     * Starts the awakening when a player who has not awakened yet earns
     * any advancement from the mahoutsukai namespace.
     */
    @SubscribeEvent
    public static void onAdvancement(net.minecraftforge.event.entity.player.AdvancementEvent event) {
        // The advancement path only acts on server players, whose persistent data drives the tick
        // handler.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            net.minecraft.nbt.CompoundTag playerData = player.getPersistentData();
            // Do not double-trigger if already awakened or initialized
            if (!playerData.m_128471_("IsekaiAwakened") && !playerData.m_128441_("AwakeningTimer")) {
                // Any advancement in the mahoutsukai namespace qualifies here, whereas the tick
                // handler looks only for mahoutsukai:mahou_wielder.
                if (event.getAdvancement().m_138327_().m_135827_().equals("mahoutsukai")) {
                    // Setting this key both starts the countdown consumed by onPlayerTick and
                    // blocks the tick handler's own detection, which checks for the key's absence.
                    playerData.m_128405_("AwakeningTimer", 100); // 5 second transition duration
                    
                    // The sound and message are the same as those on the tick-detection path, so
                    // both triggers look alike to the player.
                    player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12288_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.8f);
                    
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.resonance"));
                }
            }
        }
    }

    /**
     * Returns a player to a saved position when they leave the reality-marble dimension. The
     * coordinates are written elsewhere; only the position is restored here, in whatever dimension
     * the change led to, and IsekaiMarbleDim is removed without being read.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onChangeDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // The check is a substring test on the source dimension's id, so any dimension whose
            // id contains reality_marble qualifies.
            if (event.getFrom().m_135782_().toString().contains("reality_marble")) {
                net.minecraft.nbt.CompoundTag data = player.getPersistentData();
                // Only the X key is tested; the Y and Z keys are read on the assumption that they
                // were saved together with it.
                if (data.m_128441_("IsekaiMarbleX")) {
                    double x = data.m_128459_("IsekaiMarbleX");
                    double y = data.m_128459_("IsekaiMarbleY");
                    double z = data.m_128459_("IsekaiMarbleZ");
                    player.m_6021_(x, y, z); // Teleport to original save spot
                    // The fall distance is cleared so that height built up before the move is not
                    // applied after arrival.
                    player.f_19789_ = 0f; // Clear fall distance
                    // Removing all four keys makes the return one-shot: a later exit from the
                    // marble without a fresh save does nothing here.
                    data.m_128473_("IsekaiMarbleX");
                    data.m_128473_("IsekaiMarbleY");
                    data.m_128473_("IsekaiMarbleZ");
                    data.m_128473_("IsekaiMarbleDim");
                }
            }
        }
    }

    /**
     * Main server-side tick handler for the Mahou Isekai system.
     * Managed via NBT to ensure synchronization in Multiplayer Dedicated servers.
     * <p>
     * Responsibilities:
     * <ul>
     *     <li>Awakening detection: advancement, mahoutsukai items or existing Mahou data.</li>
     *     <li>Level growth: raises mana capacity and unlocks bonus spells.</li>
     *     <li>Awakening countdown: sounds and particles, then completes the awakening.</li>
     *     <li>Ascension beam: colored particle pillar after awakening.</li>
     *     <li>Daily mana restoration at dawn.</li>
     * </ul>
     * </p>
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The handler acts once per tick, in the END phase and on the server only. The
        // ServerPlayer and ServerLevel casts below rely on this guard.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_()) {
            net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) event.player;
            net.minecraft.nbt.CompoundTag playerData = player.getPersistentData();
            net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.m_9236_();
            
            // 1. Logic: Awakening trigger detection (checks every 20 ticks / 1 second)
            if (player.f_19797_ % 20 == 0 && !playerData.m_128471_("IsekaiAwakened") && !playerData.m_128441_("AwakeningTimer")) {
                // Three sources can trigger an awakening, checked in order: the mahou_wielder
                // advancement, a mahoutsukai item in the inventory, or existing Mahou data. Each
                // later check is skipped once one succeeds.
                boolean shouldAwaken = false;
                
                // Verify Advancement
                net.minecraft.advancements.Advancement adv = player.m_20194_().m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("mahoutsukai", "mahou_wielder"));
                // The lookup yields null when no advancement with that id is registered on the
                // server; the inventory and data checks still run in that case.
                if (adv != null) {
                    net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
                    if (progress.m_8193_()) shouldAwaken = true;
                }
                
                // Verify Mahou items in inventory
                if (!shouldAwaken) {
                    // Every inventory slot is scanned, and the loop stops at the first non-empty
                    // stack whose registry namespace is mahoutsukai.
                    for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                        net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(i);
                        if (!stack.m_41619_()) {
                            net.minecraft.resources.ResourceLocation itemId = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                            if (itemId != null && itemId.m_135827_().equals("mahoutsukai")) {
                                shouldAwaken = true;
                                break;
                            }
                        }
                    }
                }

                // Verify Player Data already has 'MAHOU' tag
                if (!shouldAwaken && (playerData.m_128441_("MAHOU") || playerData.m_128441_("Mahou"))) {
                    shouldAwaken = true;
                }

                // Because the countdown block further down runs later in this same tick, the first
                // countdown step happens immediately after detection.
                if (shouldAwaken) {
                    playerData.m_128405_("AwakeningTimer", 100);
                    level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12288_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.8f);
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.resonance"));
                }
            }

            // 2. Logic: Awakening post-tick checks and sync
            if (playerData.m_128471_("IsekaiAwakened") && player.f_19797_ % 20 == 0) {
                // For awakened players, growth is checked once every 20 ticks.
                int currentLevel = player.f_36078_;
                int maxReached = playerData.m_128451_("IsekaiMaxLevel");
                // IsekaiMaxLevel is a high-water mark, so losing levels and regaining them grants
                // nothing. For example, with maxReached 30 and a current level of 35, the table
                // gives 4500 and 4900, so capacity rises by 400 and 400 mahou is added.
                if (currentLevel > maxReached) {
                    int oldTableMax = calculateMaxMana(maxReached);
                    int newTableMax = calculateMaxMana(currentLevel);

                    playerData.m_128405_("IsekaiMaxLevel", currentLevel);

                    // Apply Growth: Increase Real Capacity and fill the new room
                    if (newTableMax > oldTableMax) {
                        int delta = newTableMax - oldTableMax;
                        // Growth adds the table difference to the real capacity instead of setting
                        // it to the table value, so any existing gap between the real capacity and
                        // the table is kept.
                        int currentRealMax = CustomSpellHandler.getMahouMaxMana(player);
                        int finalMax = currentRealMax + delta;
                        
                        CustomSpellHandler.setMaxMana(player, finalMax);
                        CustomSpellHandler.modifyMahou(player, delta); // Fill the new capacity space with current magic
                    }
                    
                    // This runs on every new high; checkLevelUnlocks itself decides whether
                    // another 15-level step has been crossed.
                    checkLevelUnlocks(player);
                }
            }

            // The countdown runs every tick, not every 20 ticks. A timer set to 100 produces
            // effects on values 100 down to 1, then completes on the tick it is found at 0, about
            // five seconds in all.
            if (playerData.m_128441_("AwakeningTimer")) {
                int timer = playerData.m_128451_("AwakeningTimer");
                if (timer > 0) {
                    double px = player.m_20185_();
                    double py = player.m_20186_();
                    double pz = player.m_20189_();

                    // 1. Resonant Vibration & Charging Sound (every 20 ticks)
                    if (timer % 20 == 0) {
                        // Because the timer starts at 100, this pulse plays at 100, 80, 60, 40 and
                        // 20.
                        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_215762_, net.minecraft.sounds.SoundSource.PLAYERS, 2.0f, 0.5f);
                    }

                    // 2. Crescendo Charge-Up (Last 1s/ 20 ticks)
                    if (timer == 20) {
                        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11860_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.5f);
                    }

                    // 3. Particle Cinematics
                    for (int i = 0; i < 4; i++) {
                        // Four points sit 90 degrees apart and rotate 0.2 radians per tick. The
                        // radius shrinks from 3.0 at timer 100 to 1.02 at timer 1, while y climbs
                        // 0.05 per tick up to py + 4.95, so the particles spiral inward and
                        // upward.
                        double angle = (timer * 0.2) + (i * Math.PI / 2);
                        double radius = 1.0 + (timer * 0.02); 
                        double x = px + Math.cos(angle) * radius;
                        double z = pz + Math.sin(angle) * radius;
                        double y = py + (100 - timer) * 0.05;
                        
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123789_, x, y, z, 2, 0, 0.1, 0, 0.05);
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_, x, py + 0.5, z, 1, 0, 0.05, 0, 0.02);
                    }
                    
                    // A single burst plays at timer 5, just before completion.
                    if (timer == 5) {
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_, px, py + 1.0, pz, 1, 0, 0, 0, 0);
                    }

                    // The NBT value is the only counter, so the decremented value must be written
                    // back every tick.
                    playerData.m_128405_("AwakeningTimer", timer - 1);
                } else {
                    // The key is removed before completion so the countdown cannot restart.
                    // completeAwakening then sets IsekaiAwakened, which blocks both detection
                    // paths.
                    playerData.m_128473_("AwakeningTimer");
                    completeAwakening(level, player);
                }
            }

            // 4. Logic: Ascension Beacon (High-Energy Beam Upwards)
            if (playerData.m_128441_("IsekaiBeamTimer")) {
                // completeAwakening sets this to 100 earlier in the same tick, so the first pillar
                // appears on the completion tick. When the timer reaches 0, both beam keys are
                // removed on the following tick.
                int beamTimer = playerData.m_128451_("IsekaiBeamTimer");
                if (beamTimer > 0) {
                    spawnColoredBeam(level, player, playerData.m_128451_("IsekaiBeamLevel"));
                    playerData.m_128405_("IsekaiBeamTimer", beamTimer - 1);
                } else {
                    playerData.m_128473_("IsekaiBeamTimer");
                    playerData.m_128473_("IsekaiBeamLevel");
                }
            }

            // 5. Logic: Daily Mana Replenishment (Triggers at Dawn ~1000 ticks)
            long dayTime = level.m_46468_() % 24000;
            // The window spans 21 ticks, so a player ticking anywhere in it gets exactly one
            // refill. The flag clears once day time passes 2000, and times from 0 to 999 and from
            // 1021 to 2000 leave it unchanged.
            if (dayTime >= 1000 && dayTime <= 1020) {
                if (!playerData.m_128471_("IsekaiDailyManaRestored")) {
                    int maxMana = CustomSpellHandler.getMahouMaxMana(player);
                    // The whole capacity is passed as the change amount to refill the player.
                    CustomSpellHandler.modifyMahou(player, maxMana);
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.mana_restored"));
                    playerData.m_128379_("IsekaiDailyManaRestored", true);
                }
            } else if (dayTime > 2000) {
                // Clearing the flag after 2000 arms the next dawn's refill.
                playerData.m_128379_("IsekaiDailyManaRestored", false);
            }
        }
    }

    /**
     * Handles persistence for player data across death.
     * Copies all critical Isekai NBT tags from the original player entity
     * to the respawned entity to maintain progression.
     */
    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // Only death clones copy data here; other clone events are left alone.
        if (event.isWasDeath()) {
            net.minecraft.nbt.CompoundTag oldData = event.getOriginal().getPersistentData();
            net.minecraft.nbt.CompoundTag newData = event.getEntity().getPersistentData();
            
            // Copy all Isekai related data
            if (oldData.m_128441_("IsekaiMaxLevel")) newData.m_128405_("IsekaiMaxLevel", oldData.m_128451_("IsekaiMaxLevel"));
            // Eight keys are copied, each only if present. Countdown, beam, IsekaiFortuneGift,
            // IsekaiDailyManaRestored, IsekaiMigratedV3 and marble coordinates are not among them.
            if (oldData.m_128441_("IsekaiAwakened")) newData.m_128379_("IsekaiAwakened", oldData.m_128471_("IsekaiAwakened"));
            if (oldData.m_128441_("IsekaiTitle")) newData.m_128359_("IsekaiTitle", oldData.m_128461_("IsekaiTitle"));
            // The spell ID array is copied as stored, keeping its weight order.
            if (oldData.m_128441_("IsekaiSpells")) newData.m_128385_("IsekaiSpells", oldData.m_128465_("IsekaiSpells"));
            if (oldData.m_128441_("IsekaiStartLevel")) newData.m_128405_("IsekaiStartLevel", oldData.m_128451_("IsekaiStartLevel"));
            if (oldData.m_128441_("IsekaiBonusSpellsEarned")) newData.m_128405_("IsekaiBonusSpellsEarned", oldData.m_128451_("IsekaiBonusSpellsEarned"));
            if (oldData.m_128441_("IsekaiNoCooldown")) newData.m_128379_("IsekaiNoCooldown", oldData.m_128471_("IsekaiNoCooldown"));
            if (oldData.m_128441_("IsekaiAffinity")) newData.m_128359_("IsekaiAffinity", oldData.m_128461_("IsekaiAffinity"));
        }
    }

    /**
     * Migrates older awakened players once and syncs title and spells to the client on login.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            net.minecraft.nbt.CompoundTag persistentData = player.getPersistentData();
            
            // One-time migration for players awakened before "IsekaiMigratedV3" existed
            if (persistentData.m_128471_("IsekaiAwakened") && !persistentData.m_128471_("IsekaiMigratedV3")) {
                // The flag is set first so that the migration runs once per player.
                persistentData.m_128379_("IsekaiMigratedV3", true);
                // Reset start level to 0 so bonus spells are recomputed from all levels reached
                persistentData.m_128405_("IsekaiStartLevel", 0);
                // With a start level of 0, every level reached counts. For example, IsekaiMaxLevel
                // 47 yields 47 / 15 = 3 expected bonus spells; if IsekaiBonusSpellsEarned is 1,
                // two spells are added, and none are ever removed.
                checkLevelUnlocks(player);
                player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.alpha_migration"));
            }
            
            // Awakened players receive their title and spell list on every login, after any
            // migration has changed them.
            if (persistentData.m_128471_("IsekaiAwakened")) {
                // Sync current data to client
                String title = persistentData.m_128461_("IsekaiTitle");
                int[] spells = persistentData.m_128465_("IsekaiSpells");
                
                PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                    new PacketHandler.SyncTitlePacket(title));
                    
                PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                    new PacketHandler.SyncSpellsPacket(spells));
            }
        }
    }

    /**
     * Completes the awakening: it takes the talent level, derives the title, affinity and spells
     * from it, stores everything in NBT, plays effects, awards advancements, initialises capacity,
     * and finally syncs the title and spells to the client.
     */
    private static void completeAwakening(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.nbt.CompoundTag persistentData = player.getPersistentData();
        
        // Use preset pending levels if present, otherwise roll the talent level
        int pendingLevels = persistentData.m_128441_("IsekaiPendingLevels") ? persistentData.m_128451_("IsekaiPendingLevels") : rollTalentLevel();
        // A preset value is used once and then removed; without one, rollTalentLevel decides.
        persistentData.m_128473_("IsekaiPendingLevels");
        
        String classTitleKey = getClassTitleKey(pendingLevels);
        
        // VOID covers 5% of rolls, and FIRE, WATER, EARTH and AIR each cover 23.75%, since each
        // step after 0.05 is 0.2375 wide.
        double roll = RANDOM.nextDouble();
        String affinity;
        if (roll < 0.05) affinity = "VOID";
        else if (roll < 0.2875) affinity = "FIRE";
        else if (roll < 0.525) affinity = "WATER";
        else if (roll < 0.7625) affinity = "EARTH";
        else affinity = "AIR";
        persistentData.m_128359_("IsekaiAffinity", affinity);

        // The start level and max level are stored from the player's level as read after this
        // grant, which makes that level the base for later 15-level bonus steps.
        player.m_6749_(pendingLevels);
        persistentData.m_128379_("IsekaiAwakened", true);
        persistentData.m_128359_("IsekaiTitle", classTitleKey);
        persistentData.m_128405_("IsekaiStartLevel", player.f_36078_);
        persistentData.m_128405_("IsekaiMaxLevel", player.f_36078_);
        persistentData.m_128405_("IsekaiBonusSpellsEarned", 0);
        
        // Activate the 5-second colored beam effect
        persistentData.m_128405_("IsekaiBeamTimer", 100);
        // The beam colour follows the rolled talent level, not the player's total level.
        persistentData.m_128405_("IsekaiBeamLevel", pendingLevels);
        
        // getSpellsCountForLevel yields 2 to 5 spells, and spell 31 takes one of those slots.
        int spellsToGive = Math.max(1, getSpellsCountForLevel(pendingLevels));

        int[] rolledSpells;
        
        // Special logic for High Tier (Level 81+ / Hero)
        if (pendingLevels >= 81) {
            // Spell 31 plus random others, 60% of all spells in total
            int totalNeeded = (int) Math.ceil(TOTAL_SPELLS_COUNT * 0.6);
            // ceil(51 * 0.6) = 31 slots: spell 31 plus the first 30 entries of a shuffled pool of
            // the other 50 IDs. Excluding 31 from the pool keeps the IDs distinct.
            rolledSpells = new int[totalNeeded];
            
            List<Integer> allPool = new java.util.ArrayList<>();
            for (int i = 0; i < TOTAL_SPELLS_COUNT; i++) {
                if (i != 31) allPool.add(i);
            }
            // Collections.shuffle uses its own random source, not RANDOM.
            java.util.Collections.shuffle(allPool);
            
            rolledSpells[0] = 31;
            for (int i = 1; i < totalNeeded; i++) {
                rolledSpells[i] = allPool.get(i - 1);
            }
        } else {
            // Always include spell 31
            rolledSpells = new int[spellsToGive];
            // Slot 0 always holds 31, and the sorting below may move it later.
            rolledSpells[0] = 31;
            
            // Roll RNG set, checking only the slots filled so far
            for (int i = 1; i < spellsToGive; i++) {
                // Only the filled slots are passed. The unfilled slots hold 0, so passing the
                // whole array would wrongly exclude spell 0.
                rolledSpells[i] = findUniqueRandomSpell(java.util.Arrays.copyOf(rolledSpells, i));
            }
        }
        // Ordering follows getSpellWeight, which is the order the spells are stored and sent in.
        rolledSpells = sortArray(rolledSpells);
        
        persistentData.m_128385_("IsekaiSpells", rolledSpells);

        // Spawning is skipped if the bolt cannot be created.
        net.minecraft.world.entity.LightningBolt lightning = net.minecraft.world.entity.EntityType.f_20465_.m_20615_(level);
        if (lightning != null) {
            lightning.m_20219_(player.m_20182_());
            lightning.m_20874_(true); // Visual only
            level.m_7967_(lightning);
        }
        
        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.PLAYERS, 2.0f, 0.7f);
        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12563_, net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.9f);
        // The message receives the numeric talent level and the translated class title.
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("message.mahouisekai.talent_assessment", pendingLevels, net.minecraft.network.chat.Component.m_237115_(classTitleKey)));
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("message.mahouisekai.affinity_awakened", affinity));
        
        // Award Advancement
        awardAdvancement(player, "mahouisekai:isekai_awakened");
        // The base advancement is always granted. Talent of 81 and above adds hero_awakening, 10
        // and below adds loser_awakening, and 11 to 80 gets nothing extra.
        if (pendingLevels >= 81) {
            awardAdvancement(player, "mahouisekai:hero_awakening");
        } else if (pendingLevels <= 10) {
            awardAdvancement(player, "mahouisekai:loser_awakening");
        }

        // Initialize Real Capacity to reach the table max immediately
        int initMana = calculateMaxMana(player.f_36078_);
        // Capacity starts at the table value for the player's current level, for example 3750 at
        // level 25, and is filled straight away. Later growth adds table differences on top of it.
        CustomSpellHandler.setMaxMana(player, initMana);
        CustomSpellHandler.modifyMahou(player, initMana);

        // Notify Client for HUD
        PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
            new PacketHandler.SyncTitlePacket(classTitleKey));
            
        // The spell sync comes last, after the sorted array is stored, so the client receives the
        // same order the server keeps.
        PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
            new PacketHandler.SyncSpellsPacket(rolledSpells));
    }

    /**
     * Beam colour by talent level: 71 and above is gold, 51 to 70 red, 21 to 50 blue, and anything
     * lower grey. Each call draws 40 layers one block apart, three particles per layer, jittered
     * with a Gaussian spread of 0.2.
     */
    private static void spawnColoredBeam(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player, int pendingLevels) {
        org.joml.Vector3f color;
        if (pendingLevels >= 71) {
            color = new org.joml.Vector3f(1.0f, 0.85f, 0.0f); // Gold
        } else if (pendingLevels >= 51) {
            color = new org.joml.Vector3f(1.0f, 0.0f, 0.0f);  // Red
        } else if (pendingLevels >= 21) {
            color = new org.joml.Vector3f(0.0f, 0.4f, 1.0f);  // Blue
        } else {
            color = new org.joml.Vector3f(0.5f, 0.5f, 0.5f);  // Grey
        }
        
        net.minecraft.core.particles.DustParticleOptions particleOptions = new net.minecraft.core.particles.DustParticleOptions(color, 3.0f);
        
        double px = player.m_20185_();
        double pz = player.m_20189_();
        double startY = player.m_20186_();
        
        // Spawn a 40-block vertical pillar of particles
        for (int h = 0; h < 40; h++) {
            level.m_8767_(particleOptions, px + RANDOM.nextGaussian() * 0.2, startY + h, pz + RANDOM.nextGaussian() * 0.2, 3, 0, 0, 0, 0);
        }
    }

    /**
     * Adds one random unowned spell for each full 15 levels above IsekaiStartLevel that has not
     * been paid out yet, counted in IsekaiBonusSpellsEarned.
     */
    private static void checkLevelUnlocks(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.nbt.CompoundTag persistentData = player.getPersistentData();
        int maxLevel = persistentData.m_128451_("IsekaiMaxLevel");
        int startLevel = persistentData.m_128451_("IsekaiStartLevel");
        
        // Calculate how many "blocks of 15" the player has gained
        // and how many bonus spells they SHOULD have for that progress.
        int levelsGained = Math.max(0, maxLevel - startLevel);
        // For example, a start level of 20 and a max level of 52 give 32 levels gained, so 2 bonus
        // spells are due.
        int expectedBonusSpells = levelsGained / 15;
        int currentBonusSpellsEarned = persistentData.m_128451_("IsekaiBonusSpellsEarned");
        
        // Each pass re-reads the stored list, so the spell added by the previous pass counts as
        // owned.
        while (expectedBonusSpells > currentBonusSpellsEarned) {
            int[] currentSpells = persistentData.m_128465_("IsekaiSpells");
            
            // Check if already has all possible unique spells
            if (currentSpells.length >= TOTAL_SPELLS_COUNT) {
                // Cap the bonus spells earned to the current reality to prevent 
                // 'backlog' unlocks if level goes wild suddenly.
                persistentData.m_128405_("IsekaiBonusSpellsEarned", expectedBonusSpells);
                break;
            }
            
            // The new spell is drawn uniformly among IDs the player does not own.
            int newSpellId = findUniqueRandomSpell(currentSpells);
            
            // Safety check: should not happen due to TOTAL_SPELLS_COUNT check above
            if (newSpellId == -1) break;
            
            // The array grows by one and is re-sorted. The spell list and the earned count are
            // both written each pass, so a break leaves them consistent.
            int[] newSpells = new int[currentSpells.length + 1];
            System.arraycopy(currentSpells, 0, newSpells, 0, currentSpells.length);
            newSpells[currentSpells.length] = newSpellId;
            newSpells = sortArray(newSpells);
            
            persistentData.m_128385_("IsekaiSpells", newSpells);
            currentBonusSpellsEarned++;
            persistentData.m_128405_("IsekaiBonusSpellsEarned", currentBonusSpellsEarned);
            
            // Notify player
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("message.mahouisekai.spell_unlocked", net.minecraft.network.chat.Component.m_237115_(SERVER_SPELL_KEYS[newSpellId])));
            
            // Sound depends on the unlocked spell ID
            if (newSpellId >= 14) {
                // The unlock sound depends on the ID tier: 14 and above, 11 to 13, or 0 to 10.
                levelSound(player, net.minecraft.sounds.SoundEvents.f_12496_, 1.0f);
            } else if (newSpellId >= 11) {
                levelSound(player, net.minecraft.sounds.SoundEvents.f_12275_, 1.2f);
            } else {
                levelSound(player, net.minecraft.sounds.SoundEvents.f_144243_, 1.1f);
            }

            // Sync update to client
            PacketHandler.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new PacketHandler.SyncSpellsPacket(newSpells));
        }
    }

    /**
     * The sound plays at the player's block position in the PLAYERS category at volume 1.0, so
     * nearby players hear it too.
     */
    private static void levelSound(net.minecraft.server.level.ServerPlayer player, net.minecraft.sounds.SoundEvent sound, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, pitch);
    }

    /**
     * Picks a random spell ID not already in the given array, or -1 if none is left.
     */
    private static int findUniqueRandomSpell(int[] currentSpells) {
        // Candidates are the IDs from 0 to 50 that are absent from the array; for example, owning
        // 31 and 5 leaves 49.
        List<Integer> available = new java.util.ArrayList<>();
        for (int i = 0; i < TOTAL_SPELLS_COUNT; i++) {
            boolean has = false;
            for (int s : currentSpells) if (s == i) { has = true; break; }
            if (!has) available.add(i);
        }
        if (available.isEmpty()) return -1;
        // When candidates exist, each is equally likely to be picked.
        return available.get(RANDOM.nextInt(available.size()));
    }

    /**
     * roll lies in [0, 100) and is tested against cumulative thresholds. For example, 15.3 passes
     * the 10.0 test but meets 20.0, giving 31 to 40. The bottom band, 0 to 10, spans 11 values,
     * while every other band spans 10.
     */
    private static int rollTalentLevel() {
        double roll = RANDOM.nextDouble() * 100.0;
        if (roll <= 0.1) return 81 + RANDOM.nextInt(10); // Hero: 0-0.1% (0.1%)
        if (roll <= 0.5) return 71 + RANDOM.nextInt(10); // Archmage: 0.1-0.5% (0.4%)
        if (roll <= 2.0) return 61 + RANDOM.nextInt(10); // High Mage: 0.5-2.0% (1.5%)
        if (roll <= 5.0) return 51 + RANDOM.nextInt(10); // Mage Master: 2.0-5.0% (3.0%)
        if (roll <= 10.0) return 41 + RANDOM.nextInt(10); // Adept Mage: 5.0-10.0% (5.0%)
        if (roll <= 20.0) return 31 + RANDOM.nextInt(10); // Adventurer: 10.0-20.0% (10.0%)
        if (roll <= 40.0) return 21 + RANDOM.nextInt(10); // Gifted: 20.0-40.0% (20.0%)
        if (roll <= 70.0) return 11 + RANDOM.nextInt(10); // Novice Mage: 40.0-70.0% (30.0%)
        return RANDOM.nextInt(11); // Villager: 70-100% (30.0%) - Range 0-10
    }

    private static int getSpellsCountForLevel(int level) {
        // Talent 71 and above gives 5 spells, 41 to 70 gives 4, 11 to 40 gives 3, and below 11
        // gives 2. Values of 81 and above never reach this count, because completeAwakening takes
        // its hero path for them.
        if (level >= 71) return 5;
        if (level >= 41) return 4;
        if (level >= 11) return 3;
        return 2;
    }

    private static String getClassTitleKey(int level) {
        // The title bands match rollTalentLevel's bands, so the title reflects the band the roll
        // landed in.
        if (level >= 81) return "title.mahouisekai.hero";
        if (level >= 71) return "title.mahouisekai.archmage";
        if (level >= 61) return "title.mahouisekai.high_mage";
        if (level >= 51) return "title.mahouisekai.mage_master";
        if (level >= 41) return "title.mahouisekai.adept_mage";
        if (level >= 31) return "title.mahouisekai.adventurer";
        if (level >= 21) return "title.mahouisekai.gifted";
        if (level >= 11) return "title.mahouisekai.novice_mage";
        return "title.mahouisekai.villager";
    }

    /**
     * List.sort is stable, so equal weights keep their input order; for example, IDs 3, 18, 34 and
     * 41 all weigh 20.
     */
    private static int[] sortArray(int[] arr) {
        List<Integer> list = new java.util.ArrayList<>();
        for (int i : arr) list.add(i);
        list.sort((id1, id2) -> Integer.compare(getSpellWeight(id1), getSpellWeight(id2)));
        int[] res = new int[arr.length];
        for (int i = 0; i < list.size(); i++) res[i] = list.get(i);
        return res;
    }

    /**
     * Sort weight of a spell ID; lower weights come first.
     */
    private static int getSpellWeight(int id) {
        // Spell 12 sorts first at weight 5, then spell 0 at 6. Any ID outside 0 to 50 gets 999 and
        // sorts last.
        return switch (id) {
            case 0 -> 6;
            case 1 -> 10;
            case 2 -> 15;
            case 3 -> 20;
            case 4 -> 30;
            case 5 -> 40;
            case 6 -> 50;
            case 7 -> 60;
            case 8 -> 70;
            case 9 -> 80;
            case 10 -> 100;
            case 11 -> 11;
            case 12 -> 5;
            case 13 -> 21;
            case 14 -> 41;
            case 15 -> 51;
            case 16 -> 25;
            case 17 -> 35;
            case 18 -> 20;
            case 19 -> 60;
            case 20 -> 80;
            case 21 -> 30;
            case 22 -> 90;
            case 23 -> 45;
            case 24 -> 55;
            case 25 -> 70;
            case 26 -> 35;
            case 27 -> 65;
            case 28 -> 85;
            case 29 -> 50;
            case 30 -> 60;
            case 31 -> 15;
            case 32 -> 25;
            case 33 -> 50;
            case 34 -> 20;
            case 35 -> 30;
            case 36 -> 40;
            case 37 -> 65;
            case 38 -> 50;
            case 39 -> 75;
            case 40 -> 55;
            case 41 -> 20;
            case 42 -> 15;
            case 43 -> 90;
            case 44 -> 50;
            case 45 -> 40;
            case 46 -> 30;
            case 47 -> 10;
            case 48 -> 50;
            case 49 -> 60;
            case 50 -> 70;
            default -> 999;
        };
    }

    private static void awardAdvancement(net.minecraft.server.level.ServerPlayer player, String advId) {
        // The id string carries its own namespace, as in mahouisekai:isekai_awakened. An unknown
        // id or an already completed advancement leaves everything unchanged.
        net.minecraft.advancements.Advancement adv = player.m_20194_().m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation(advId));
        if (adv != null) {
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (!progress.m_8193_()) {
                // Each criterion listed by the progress is awarded, which completes the
                // advancement.
                for (String criterion : progress.m_8219_()) {
                    player.m_8960_().m_135988_(adv, criterion);
                }
            }
        }
    }

    private static void executeMahouCommand(net.minecraft.server.level.ServerPlayer player, String cmd) {
        // The command text goes to the server's command handling together with a source obtained
        // from the server, not one built from the player; the player is only used to reach the
        // server.
        player.m_20194_().m_129892_().m_230957_(
            player.m_20194_().m_129893_().m_81324_(),
            cmd
        );
    }

    /**
     * Fortune Gift effect on XP pickup.
     * While active, each picked-up orb costs levels and grants its experience again;
     * the effect ends when the player has too few levels to pay.
     */
    @SubscribeEvent
    public static void onXpPickup(net.minecraftforge.event.entity.player.PlayerXpEvent.PickupXp event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        // Any positive value of IsekaiFortuneGift keeps the effect active, and 0 or a missing key
        // disables it.
        if (player.getPersistentData().m_128451_("IsekaiFortuneGift") > 0) {
            int originalXp = event.getOrb().m_20801_();
            int costMp = originalXp * 5;
            // The level cost is the orb's experience times 5, divided by 20, but never less than
            // 1. An orb worth 3 costs 1 level (15 / 20 = 0), one worth 7 costs 1, and one worth 10
            // costs 2.
            int costLevels = Math.max(1, costMp / 20);

            // The player must hold at least the full cost; for example, a player at level 1 facing
            // a cost of 2 ends the effect instead of paying.
            if (player.f_36078_ >= costLevels) {
                // Pay the level cost and grant the orb's experience again
                player.m_6749_(-costLevels);
                player.m_6756_(originalXp);
            } else {
                // If no levels to burn, the perk dissipates
                player.getPersistentData().m_128405_("IsekaiFortuneGift", 0);
                player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.fortune_gift_interrupted"));
            }
        }
    }
}
