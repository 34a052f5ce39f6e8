/*
 * Drives each player's one-time magic awakening and the spell unlocks that follow it, with all
 * state kept as keys in the player's persistent data. A qualifying advancement, or finding the
 * capability keys while the player is unawakened, starts a 100-tick animation and rolls a talent
 * level. At the end of that animation the talent sets a title, a starting spell set, mana and an
 * announcement. After that, each tick checks for new spells earned through levels. Login and
 * respawn resend the title and spells to the client.
 */
package com.garvelin.mahouisekai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class AwakeningHandler {

    private static final Random RANDOM = new Random();
    /**
     * Spell ids run from 0 to this count minus one. They also index SERVER_SPELL_KEYS, which holds
     * the same 11 entries.
     */
    private static final int TOTAL_SPELLS_COUNT = 11;

    // ⭐ Mảng keys để gửi tin nhắn ở phía Server
    private static final String[] SERVER_SPELL_KEYS = {
            "spell.mahouisekai.fay_sight",
            "spell.mahouisekai.gandr",
            "spell.mahouisekai.rho_aias",
            "spell.mahouisekai.boundary",
            "spell.mahouisekai.possess_entity",
            "spell.mahouisekai.disorientation",
            "spell.mahouisekai.prediction",
            "spell.mahouisekai.mystic_staff",
            "spell.mahouisekai.black_flame",
            "spell.mahouisekai.fallen_down",
            "spell.mahouisekai.reality_marble"
    };

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // Any advancement whose id starts with the "mahoutsukai:" namespace triggers this.
        // startAwakeningAnimation ignores players who are already awakened or mid-animation, so
        // repeated advancements do nothing.
        if (event.getEntity() instanceof ServerPlayer player) {
            String advId = event.getAdvancement().m_138327_().toString();
            if (advId.startsWith("mahoutsukai:")) {
                startAwakeningAnimation(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns in the start phase and on the client side, so each player is handled once per
        // tick on the server.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        // Chỉ xử lý khi là ServerPlayer
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Lấy trực tiếp từ Persistent Data gốc của Player
        CompoundTag persistentData = player.getPersistentData();

        // --- 1. BẮN TIA SÁNG HÉT LEVEL (Chạy độc lập) ---
        if (persistentData.m_128441_("IsekaiBeamTimer")) {
            // The beam is handled before the animation and outside its early return. Once it
            // starts it keeps running after the animation ends. When it reaches 0 it removes the
            // pending talent level too, since that level is only kept for the beam's colour.
            int beamTimer = persistentData.m_128451_("IsekaiBeamTimer");
            if (beamTimer > 0) {
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    int pendingLevels = persistentData.m_128451_("IsekaiPendingLevels");
                    spawnColoredBeam(serverLevel, player, pendingLevels);
                }
                persistentData.m_128405_("IsekaiBeamTimer", beamTimer - 1);
            } else {
                persistentData.m_128473_("IsekaiBeamTimer");
                persistentData.m_128473_("IsekaiPendingLevels");
            }
        }

        // --- 2. PHẦN HIỆU ỨNG XÁC NHẬN THIÊN PHÚ (AWAKENING ANIMATION) ---
        if (persistentData.m_128441_("AwakeningTimer")) {
            int timer = persistentData.m_128451_("AwakeningTimer");

            if (timer > 0) {
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    double radius = 1.2;
                    // The angle grows 0.5 radians per tick and the height rises 0.02 per tick. At
                    // timer 100 the spark is at foot level; at timer 1 it is 1.98 blocks up.
                    double angle = timer * 0.5;
                    double x = player.m_20185_() + radius * Math.cos(angle);
                    double z = player.m_20189_() + radius * Math.sin(angle);
                    double y = player.m_20186_() + (100 - timer) * 0.02;

                    serverLevel.m_8767_(ParticleTypes.f_123745_, x, y, z, 1, 0, 0, 0, 0);
                    serverLevel.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.5, 1.0, 0.5, 0.1);
                }

                // Fires at 100, 90, …, 10: ten sounds in all.
                if (timer % 10 == 0) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 1.5f);
                }

                // The beam is set to 80 at this point. The beam section has already run this tick,
                // so the beam shows from the next tick. The animation ends 20 ticks later, and the
                // beam carries on for about 60 ticks after that.
                if (timer == 20) {
                    persistentData.m_128405_("IsekaiBeamTimer", 80);
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5f, 1.0f);
                }

                persistentData.m_128405_("AwakeningTimer", timer - 1);
            } else {
                // The key is removed before finishAwakening so the animation cannot run again. The
                // awakened flag set inside finishAwakening then blocks a new start.
                persistentData.m_128473_("AwakeningTimer");
                finishAwakening(player);
            }
            // While the animation runs, no level unlocks are checked.
            return;
        }

        // --- 3. THEO DÕI VÀ KIỂM TRA MỐC LEVEL MỞ KHÓA CHIÊU THỨC ---
        if (!persistentData.m_128471_("IsekaiAwakened")) {
            // Until the player is awakened, this rebuilds the player's saved tag every tick. It
            // starts the awakening once either capability entry appears under ForgeCaps.
            CompoundTag forgeCaps = player.m_20240_(new CompoundTag()).m_128469_("ForgeCaps");
            if (forgeCaps.m_128441_("mahoutsukai:mahoutsukai_data") || forgeCaps.m_128441_("mahoutsukai:mana")) {
                startAwakeningAnimation(player);
            }
        } else {
            checkLevelUnlocks(player);
        }
    }

    private static void spawnColoredBeam(ServerLevel level, ServerPlayer player, int pendingLevels) {
        // The colour bands differ from the title bands. For example, 55 gives red even though its
        // title is mage_master, and 45 gives blue.
        Vector3f color;
        if (pendingLevels >= 71) {
            color = new Vector3f(1.0F, 0.85F, 0.0F); // Vàng
        } else if (pendingLevels >= 51) {
            color = new Vector3f(1.0F, 0.0F, 0.0F); // Đỏ
        } else if (pendingLevels >= 21) {
            color = new Vector3f(0.0F, 0.4F, 1.0F); // Xanh lam
        } else {
            color = new Vector3f(0.5F, 0.5F, 0.5F); // Xám
        }

        DustParticleOptions particleOptions = new DustParticleOptions(color, 2.5F);

        double px = player.m_20185_();
        double pz = player.m_20189_();
        double startY = player.m_20186_();

        // Draws a column 40 blocks tall with one dust particle per block. Each particle is nudged
        // sideways by Gaussian noise with a standard deviation of 0.15 blocks.
        for (int h = 0; h < 40; h++) {
            level.m_8767_(particleOptions, px + (RANDOM.nextGaussian() * 0.15), startY + h, pz + (RANDOM.nextGaussian() * 0.15), 1, 0, 0, 0, 0.0D);
        }
    }

    private static void checkLevelUnlocks(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        int currentLevel = player.f_36078_;
        int startLevel = persistentData.m_128451_("IsekaiStartLevel");

        // Grants one bonus spell per 15 levels gained since awakening. Example: start level 30,
        // now 62, so 32 levels gained and 2 spells expected; with 0 earned the loop runs twice.
        // Losing levels clamps the gain at 0, and spells already earned are kept.
        int levelsGained = Math.max(0, currentLevel - startLevel);
        int expectedBonusSpells = levelsGained / 15;
        int currentBonusSpellsEarned = persistentData.m_128451_("IsekaiBonusSpellsEarned");

        while (expectedBonusSpells > currentBonusSpellsEarned) {
            int[] currentSpells = persistentData.m_128465_("IsekaiSpells");

            // With all spells held, the earned count jumps to the expected value. This stops the
            // loop from starting again on every later tick.
            if (currentSpells.length >= TOTAL_SPELLS_COUNT) {
                persistentData.m_128405_("IsekaiBonusSpellsEarned", expectedBonusSpells);
                break;
            }

            int newSpellId = findUniqueRandomSpell(currentSpells);
            // Returns -1 only when every id is already held. The length check above normally
            // catches that first.
            if (newSpellId == -1) break;

            int[] newSpells = new int[currentSpells.length + 1];
            System.arraycopy(currentSpells, 0, newSpells, 0, currentSpells.length);
            newSpells[currentSpells.length] = newSpellId;

            // The stored list is kept in ascending order after each addition.
            newSpells = sortArray(newSpells);

            persistentData.m_128385_("IsekaiSpells", newSpells);

            currentBonusSpellsEarned++;
            persistentData.m_128405_("IsekaiBonusSpellsEarned", currentBonusSpellsEarned);

            // ⭐ Báo tin chiêu thức mới được mở khóa
            player.m_213846_(Component.m_237110_("message.mahouisekai.spell_unlocked",
                    Component.m_237115_(SERVER_SPELL_KEYS[newSpellId])));

            // The sound is chosen by id band: 8–10, then 4–7, then 0–3.
            if (newSpellId >= 8) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.0f);
            } else if (newSpellId >= 4) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.2f);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.1f);
            }

            // Sends the whole updated list each time, not just the new id.
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncSpellsPacket(newSpells));
        }
    }

    /**
     * Shuffles ids 0–10 and returns the first one not held. Every missing id is equally likely to
     * be picked.
     */
    private static int findUniqueRandomSpell(int[] currentSpells) {
        List<Integer> allSpellsPool = new ArrayList<>();
        for (int i = 0; i < TOTAL_SPELLS_COUNT; i++) allSpellsPool.add(i);
        Collections.shuffle(allSpellsPool);

        for (int id : allSpellsPool) {
            boolean alreadyHas = false;
            for (int currentId : currentSpells) {
                if (currentId == id) {
                    alreadyHas = true;
                    break;
                }
            }
            if (!alreadyHas) return id;
        }
        return -1;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login restores the client's title and spell list from server data.
            syncPlayerDataToClient(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // After a death only the awakening keys are copied. The animation and beam keys are not
        // copied, so a death mid-animation leaves the player unawakened until an advancement or
        // the capability check starts it again, with a new roll. Leaving the End makes a new
        // player without a death, and that one keeps every key.
        if (event.isWasDeath()) {
            // Existing keys are copied one by one, so a key missing on the old player stays
            // missing on the new one.
            CompoundTag oldData = event.getOriginal().getPersistentData();
            CompoundTag newData = event.getEntity().getPersistentData();

            if (oldData.m_128441_("IsekaiAwakened")) newData.m_128379_("IsekaiAwakened", oldData.m_128471_("IsekaiAwakened"));
            if (oldData.m_128441_("IsekaiTitle")) newData.m_128359_("IsekaiTitle", oldData.m_128461_("IsekaiTitle"));
            if (oldData.m_128441_("IsekaiSpells")) newData.m_128385_("IsekaiSpells", oldData.m_128465_("IsekaiSpells"));
            if (oldData.m_128441_("IsekaiStartLevel")) newData.m_128405_("IsekaiStartLevel", oldData.m_128451_("IsekaiStartLevel"));
            if (oldData.m_128441_("IsekaiBonusSpellsEarned")) newData.m_128405_("IsekaiBonusSpellsEarned", oldData.m_128451_("IsekaiBonusSpellsEarned"));
        } else {
            event.getEntity().getPersistentData().m_128391_(event.getOriginal().getPersistentData());
        }

        // Either way, the new player's client is sent its title and spells again.
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPlayerDataToClient(player);
        }
    }

    private static void syncPlayerDataToClient(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        // Players who are not awakened get nothing. The title and spells are each sent only if
        // their key exists.
        if (persistentData.m_128471_("IsekaiAwakened")) {
            if (persistentData.m_128441_("IsekaiTitle")) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncTitlePacket(persistentData.m_128461_("IsekaiTitle")));
            }
            if (persistentData.m_128441_("IsekaiSpells")) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncSpellsPacket(persistentData.m_128465_("IsekaiSpells")));
            }
        }
    }

    private static void startAwakeningAnimation(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        // This guard keeps a player from being rolled twice. It holds both after awakening and
        // during the animation.
        if (persistentData.m_128471_("IsekaiAwakened") || persistentData.m_128441_("AwakeningTimer")) return;

        // The talent is rolled at the start, not the end, so the beam's colour during the
        // animation matches the final result.
        int rolledLevels = rollTalentLevel();
        persistentData.m_128405_("IsekaiPendingLevels", rolledLevels);
        persistentData.m_128405_("AwakeningTimer", 100);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.5f, 1.0f);
        player.m_213846_(Component.m_237115_("message.mahouisekai.resonance"));
    }

    private static void finishAwakening(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        // Falls back to a fresh roll if the pending key is gone.
        int bonusLevels = persistentData.m_128441_("IsekaiPendingLevels") ?
                persistentData.m_128451_("IsekaiPendingLevels") : rollTalentLevel();

        String titleKey = getClassTitleKey(bonusLevels);

        player.m_6749_(bonusLevels);
        // The start level is read after the bonus-level call. Bonus spells later count from this
        // stored value, with the earned count reset to 0.
        persistentData.m_128405_("IsekaiStartLevel", player.f_36078_);
        persistentData.m_128405_("IsekaiBonusSpellsEarned", 0);

        // Mana is 100 per level. For example, a player at level 45 gives "maxmahou <name> 4500",
        // then a mahouset command with the same value. Both run through the server's command
        // source.
        int maxMana = player.f_36078_ * 100;
        player.m_20194_().m_129892_().m_230957_(player.m_20194_().m_129893_().m_81324_(), "maxmahou " + player.m_7755_().getString() + " " + maxMana);
        player.m_20194_().m_129892_().m_230957_(player.m_20194_().m_129893_().m_81324_(), "mahouset " + player.m_7755_().getString() + " mahou " + maxMana);

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
            if (lightning != null) {
                lightning.m_20219_(player.m_20182_());
                lightning.m_20874_(true);
                serverLevel.m_7967_(lightning);
            }
            serverLevel.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 100, 0.5, 1.0, 0.5, 0.5);
        }

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.0f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 0.5f);

        player.m_213846_(Component.m_237115_("message.mahouisekai.awakened"));
        player.m_213846_(Component.m_237110_("message.mahouisekai.talent_assessment",
                bonusLevels, Component.m_237115_(titleKey)));

        // At 60 or more, the rumour goes to every player in the server's list.
        if (bonusLevels >= 60) {
            player.m_20194_().m_6846_().m_240416_(Component.m_237110_("message.mahouisekai.genius_rumor", player.m_7755_().getString(), Component.m_237115_(titleKey), bonusLevels), false);
        }

        // 81 or more grants hero_awakening, and 10 or less grants loser_awakening. Anything
        // between grants neither.
        if (bonusLevels >= 81) grantAdvancement(player, "hero_awakening");
        else if (bonusLevels <= 10) grantAdvancement(player, "loser_awakening");

        int[] rolledSpells = generateInitialSpells(titleKey);
        persistentData.m_128385_("IsekaiSpells", rolledSpells);
        // The awakened flag is written here, after the spells. From the next tick, the player tick
        // goes to checkLevelUnlocks.
        persistentData.m_128379_("IsekaiAwakened", true);
        persistentData.m_128359_("IsekaiTitle", titleKey);

        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncTitlePacket(titleKey));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncSpellsPacket(rolledSpells));
    }

    private static int[] generateInitialSpells(String titleKey) {
        // Starting spells by title: villager 2, adept_mage, mage_master and high_mage 4, archmage
        // 5, hero round(11 × 0.6) = 7. Novice_mage, gifted and adventurer keep 3.
        int initialCount = 3;
        if (titleKey.equals("title.mahouisekai.villager")) initialCount = 2;
        else if (titleKey.equals("title.mahouisekai.adept_mage") || titleKey.equals("title.mahouisekai.mage_master") || titleKey.equals("title.mahouisekai.high_mage")) initialCount = 4;
        else if (titleKey.equals("title.mahouisekai.archmage")) initialCount = 5;
        else if (titleKey.equals("title.mahouisekai.hero")) initialCount = (int) Math.round(TOTAL_SPELLS_COUNT * 0.6);

        List<Integer> pool = new ArrayList<>();
        for (int i = 0; i < TOTAL_SPELLS_COUNT; i++) pool.add(i);
        Collections.shuffle(pool);

        int[] result = new int[initialCount];
        // Taking the first n ids of a shuffled 0–10 pool gives n distinct spells.
        for (int i = 0; i < initialCount; i++) result[i] = pool.get(i);

        return sortArray(result);
    }

    /**
     * Returns a new ascending copy and leaves the input array unchanged.
     */
    private static int[] sortArray(int[] arr) {
        List<Integer> list = new ArrayList<>();
        for (int i : arr) list.add(i);
        Collections.sort(list);
        int[] sorted = new int[arr.length];
        for (int i = 0; i < arr.length; i++) sorted[i] = list.get(i);
        return sorted;
    }

    private static void grantAdvancement(ServerPlayer player, String advancementName) {
        // Looks the id up under the mahouisekai namespace. If it is not found, nothing happens.
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("mahouisekai", advancementName));
        if (adv != null) {
            AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            // Nothing is awarded once the advancement is done. Otherwise every criterion the
            // progress lists is awarded.
            if (!progress.m_8193_()) {
                for (String criterion : progress.m_8219_()) {
                    player.m_8960_().m_135988_(adv, criterion);
                }
            }
        }
    }

    /**
     * Each title covers a band of ten levels. For example, 55 falls in 51–60 and gives
     * mage_master; anything at or below 10 gives villager.
     */
    private static String getClassTitleKey(int level) {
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

    private static int rollTalentLevel() {
        // The roll lies in [0,100) and the bands add up. Odds: 0.1% for 81–90, 0.4% for 71–80, 1%
        // for 61–70, 2.5% for 51–60, 4% for 41–50, 7% for 31–40, 10% for 21–30, 15% for 11–20 and
        // 60% for 1–10. Example: a roll of 3.2 falls in the ≤4.0 band and gives 51–60. Results
        // never pass 90.
        double roll = RANDOM.nextDouble() * 100;
        if (roll <= 0.1) return 81 + RANDOM.nextInt(10);
        else if (roll <= 0.5) return 71 + RANDOM.nextInt(10);
        else if (roll <= 1.5) return 61 + RANDOM.nextInt(10);
        else if (roll <= 4.0) return 51 + RANDOM.nextInt(10);
        else if (roll <= 8.0) return 41 + RANDOM.nextInt(10);
        else if (roll <= 15.0) return 31 + RANDOM.nextInt(10);
        else if (roll <= 25.0) return 21 + RANDOM.nextInt(10);
        else if (roll <= 40.0) return 11 + RANDOM.nextInt(10);
        else return 1 + RANDOM.nextInt(10);
    }
}
