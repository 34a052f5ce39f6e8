/*
 * Runs the server side of player magic through Forge events, using each player's persistent data
 * as the shared state. An awakening starts when a mahoutsukai advancement, a mahoutsukai item, or
 * a MAHOU or Mahou key is found. The AwakeningTimer key is then set to 100 and counted down once
 * per tick while visual packets go out. At 0 the key is removed and AwakeningManager completes the
 * awakening. Once IsekaiAwakened is set, level gains past IsekaiMaxLevel grow the mana cap, and
 * names and tab entries show the stored title. Login, respawn and tracking send title, config and
 * grimoire state to clients. Listed keys survive death, a daily mana refill fires in a fixed time
 * window, and an active fortune gift changes experience pickup.
 */
package com.garvelin.mahouisekai.event;

import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.ShadowMonarchSpell;
import com.garvelin.mahouisekai.util.AwakeningManager;
import com.garvelin.mahouisekai.util.GrimoireManager;
import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.PlayerDataMigration;
import com.garvelin.mahouisekai.util.SpellPracticeManager;
import com.garvelin.mahouisekai.util.TitleProgression;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IsekaiServerEvents {

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        CompoundTag persistentData = event.getEntity().getPersistentData();
        // Only awakened players with a stored title key get a decorated name. Anyone else keeps
        // the name the event already holds.
        if (persistentData.m_128471_("IsekaiAwakened") && persistentData.m_128441_("IsekaiTitle")) {
            String titleKey = persistentData.m_128461_("IsekaiTitle");
            event.setDisplayname(TitleProgression.decoratePlayerName(event.getUsername(), titleKey,
                    TitleProgression.isAscended(event.getEntity())));
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            if (data.m_128471_("IsekaiAwakened") && data.m_128441_("IsekaiTitle")) {
                // Does the same as onNameFormat for the tab list, but only for ServerPlayer
                // entities.
                event.setDisplayName(TitleProgression.decoratePlayerName(player.m_7755_(),
                        data.m_128461_("IsekaiTitle"), TitleProgression.isAscended(player)));
            }
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            CompoundTag data = target.getPersistentData();
            // Sent only to the observer. An unawakened target is sent an empty title and false,
            // even when an IsekaiTitle key is stored.
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> observer),
                    new PacketHandler.SyncPlayerTitlePacket(target.m_19879_(),
                            data.m_128471_("IsekaiAwakened") ? data.m_128461_("IsekaiTitle") : "",
                            data.m_128471_("IsekaiAwakened") && TitleProgression.isAscended(target)));
        }
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag playerData = player.getPersistentData();
            // Skipping players who are already awakened or already counting down stops further
            // mahoutsukai advancements from restarting the 100-tick timer.
            if (!playerData.m_128471_("IsekaiAwakened") && !playerData.m_128441_("AwakeningTimer")
                    && event.getAdvancement().m_138327_().m_135827_().equals("mahoutsukai")) {
                playerData.m_128405_("AwakeningTimer", 100);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.6F, 0.8F);
                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.resonance"));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_()) {
            ServerPlayer player = (ServerPlayer) event.player;
            CompoundTag playerData = player.getPersistentData();
            ServerLevel level = (ServerLevel) player.m_9236_();

            // Checked when the player's counter is a multiple of 20, and only for players neither
            // awakened nor counting down.
            if (player.f_19797_ % 20 == 0 && !playerData.m_128471_("IsekaiAwakened")
                    && !playerData.m_128441_("AwakeningTimer")) {
                boolean shouldAwaken = false;
                Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("mahoutsukai", "mahou_wielder"));
                if (adv != null && player.m_8960_().m_135996_(adv).m_8193_()) {
                    shouldAwaken = true;
                }
                if (!shouldAwaken) {
                    for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                        ItemStack stack = player.m_150109_().m_8020_(i);
                        // Any stack passing the first test whose item key is in mahoutsukai
                        // counts, and the scan stops at the first match.
                        if (!stack.m_41619_() && ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135827_().equals("mahoutsukai")) {
                            shouldAwaken = true;
                            break;
                        }
                    }
                }
                // The MAHOU and Mahou keys start the timer on their own. The countdown block below
                // then begins in this same tick.
                if (shouldAwaken || playerData.m_128441_("MAHOU") || playerData.m_128441_("Mahou")) {
                    playerData.m_128405_("AwakeningTimer", 100);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.6F, 0.8F);
                    MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.resonance"));
                }
            }

            if (playerData.m_128471_("IsekaiAwakened") && player.f_19797_ % 20 == 0) {
                int currentLevel = player.f_36078_;
                int maxReached = playerData.m_128451_("IsekaiMaxLevel");
                // Mana grows only when the level passes the highest level seen, so losing levels
                // and regaining them adds nothing. IsekaiMaxLevel is raised even when the table
                // gives no extra mana.
                if (currentLevel > maxReached) {
                    int oldTableMax = MagicUtil.calculateMaxMana(maxReached);
                    int newTableMax = MagicUtil.calculateMaxMana(currentLevel);
                    playerData.m_128405_("IsekaiMaxLevel", currentLevel);
                    if (newTableMax > oldTableMax) {
                        // Only the table difference is added, to both the cap and the current
                        // mana, so any cap above the table value is kept. For example, table
                        // values 4500 and 4660 add 160 to each.
                        int delta = newTableMax - oldTableMax;
                        int currentRealMax = MagicUtil.getMaxMana(player);
                        MagicUtil.setMaxMana(player, currentRealMax + delta);
                        MagicUtil.modifyMahou(player, delta);
                    }
                    AwakeningManager.checkLevelUnlocks(player);
                }
            }

            if (playerData.m_128441_("AwakeningTimer")) {
                int timer = playerData.m_128451_("AwakeningTimer");
                // Runs every tick, not every 20. Starting from 100, the packets carry 100 down to
                // 1, and completion comes on the 101st tick.
                if (timer > 0) {
                    int pendingLevel = AwakeningManager.prepareAwakening(player);
                    PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                            new PacketHandler.SyncAwakeningVisualPacket(player.m_19879_(), timer, pendingLevel, false));
                    // Timer values 100, 80, 60, 40 and 20 each play the first sound, and 20 also
                    // plays the second.
                    if (timer % 20 == 0) {
                        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0F, 0.5F);
                    }
                    if (timer == 20) {
                        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 1.5F);
                    }
                    playerData.m_128405_("AwakeningTimer", timer - 1);
                } else {
                    int pendingLevel = AwakeningManager.prepareAwakening(player);
                    PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                            new PacketHandler.SyncAwakeningVisualPacket(player.m_19879_(), 0, pendingLevel, true));
                    // The key is removed before completeAwakening, so this completion branch runs
                    // once per countdown.
                    playerData.m_128473_("AwakeningTimer");
                    AwakeningManager.completeAwakening(level, player);
                }
            }

            // The refill window is the 21 time values from 1000 to 1020 of each 24000 cycle. A
            // time jump past the whole window skips that cycle's refill. This applies to every
            // player, awakened or not.
            long dayTime = level.m_46468_() % 24000L;
            if (dayTime >= 1000L && dayTime <= 1020L) {
                // The flag stops a repeat within the window. It is cleared once the time passes
                // 2000, ready for the next cycle, and left unchanged between 1021 and 2000.
                if (!playerData.m_128471_("IsekaiDailyManaRestored")) {
                    MagicUtil.setMana(player, MagicUtil.getMaxMana(player));
                    MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.mana_restored"));
                    playerData.m_128379_("IsekaiDailyManaRestored", true);
                }
            } else if (dayTime > 2000L) {
                playerData.m_128379_("IsekaiDailyManaRestored", false);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // On death only the listed keys are carried to the new entity; every other persistent key
        // is lost. A new key that must survive death has to be added here. Leaving the End also
        // makes a new entity, without a death, and that one keeps every key.
        if (event.isWasDeath()) {
            CompoundTag oldData = event.getOriginal().getPersistentData();
            CompoundTag newData = event.getEntity().getPersistentData();
            // These keys are kept across death. AwakeningTimer, IsekaiDailyManaRestored and
            // IsekaiFortuneGift are not in the list.
            String[] keysToKeep = {"IsekaiMaxLevel", "IsekaiAwakened", "IsekaiTitle", "IsekaiTitleOrigin",
                    "IsekaiAscensions", "IsekaiSpells", "IsekaiStartLevel", "IsekaiBonusSpellsEarned", "IsekaiNoCooldown", "IsekaiAffinity", "IsekaiDataVersion", "IsekaiMessagesMuted", "IsekaiShadowInventory", "IsekaiReservedMana", "IsekaiShadowMode", "IsekaiSpellLoadout", "IsekaiGrimoireUnlocked", "IsekaiScrollPractice", "IsekaiPracticedSpells"};
            for (String key : keysToKeep) {
                if (oldData.m_128441_(key)) newData.m_128365_(key, oldData.m_128423_(key));
            }
        } else {
            event.getEntity().getPersistentData().m_128391_(event.getOriginal().getPersistentData());
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Resend the public decorated name and private magical state copied over on death.
            PacketHandler.syncPublicTitle(player);
            if (player.getPersistentData().m_128471_("IsekaiAwakened")) GrimoireManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag persistentData = player.getPersistentData();
            // Migration runs first, so the reconcile steps and packets below run after it.
            PlayerDataMigration.migrate(player);
            // Both config packets go to each ServerPlayer on login, awakened or not, so the client
            // receives the server's chances and mana rates.
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketHandler.SyncTitleConfigPacket(TitleChanceConfig.getChances()));
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketHandler.SyncManaConfigPacket(ManaProgressionConfig.getManaPerLevel()));
            ShadowMonarchSpell.reconcilePlayerState(player);
            SpellPracticeManager.reconcileKnownSpells(player);
            // Only awakened players get the private title packet, the grimoire sync and the public
            // title broadcast.
            if (persistentData.m_128471_("IsekaiAwakened")) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new PacketHandler.SyncTitlePacket(persistentData.m_128461_("IsekaiTitle"),
                                TitleProgression.isAscended(player),
                                persistentData.m_128451_("IsekaiAscensions")));
                GrimoireManager.sync(player);
                PacketHandler.syncPublicTitle(player);
            }
        }
    }

    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        if (player.getPersistentData().m_128451_("IsekaiFortuneGift") > 0) {
            int originalXp = event.getOrb().m_20801_();
            // The cost is the orb value times 5, divided by 20 in integer math, with a floor of 1.
            // An orb worth 12 costs 60 / 20 = 3, one worth 7 costs 1, and one worth 2 computes 0
            // and is raised to 1.
            int costLevels = Math.max(1, (originalXp * 5) / 20);

            // The cost is checked against the same field the tick handler reads as currentLevel.
            // When that field is below the cost, the gift value is zeroed, which ends the effect
            // for later pickups. The event is not cancelled in either case.
            if (player.f_36078_ >= costLevels) {
                player.m_6749_(-costLevels);
                player.m_6756_(originalXp);
            } else {
                player.getPersistentData().m_128405_("IsekaiFortuneGift", 0);
                if (player instanceof ServerPlayer sp)
                    MagicUtil.sendMsg(sp, Component.m_237115_("message.mahouisekai.fortune_gift_interrupted"));
            }
        }
    }
}
