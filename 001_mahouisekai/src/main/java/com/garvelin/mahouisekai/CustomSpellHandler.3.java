/*
 * Runs the server-side Forge event handlers that keep per-player spell effects ticking, handle
 * shadow captures on mob death and control which targets shadows may pick. Static lists and maps
 * hold active spheres, domains, time-stop zones, shadows, aether walkers, recall states and
 * temporary blocks for the whole server. Of these, the tick handler only reads the collections,
 * except that it appends to TEMP_BLOCKS. Each player tick it clears phantom items when the player
 * is not casting, counts down timers kept in the player's persistent data and drains mana for
 * owned shadows. It also builds aether platforms and sends every active effect as one combined
 * status line. A player's kill of a marked mob may add that mob's type to the player's shadow
 * inventory, and target changes stop shadows from turning on their owner or on each other.
 */
package com.garvelin.mahouisekai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

        // Хранилища активных магических эффектов
        private static final Map<UUID, Integer> AETHER_WALKERS = new HashMap<>();
        /**
         * Platform cells placed by the aether step, each recorded with a lifetime of 20 ticks.
         */
        private static final List<TempBlock> TEMP_BLOCKS = new ArrayList<>();
        private static final List<ActiveDomain> ACTIVE_DOMAINS = new ArrayList<>();
        /**
         * Keyed by player UUID; the tick handler here only displays ticksLeft and never changes
         * it.
         */
        private static final Map<UUID, SavedState> RECALL_STATES = new HashMap<>();
        private static final List<TimeStopZone> TIME_STOP_ZONES = new ArrayList<>();
        private static final List<AnnihilationSphere> ACTIVE_SPHERES = new ArrayList<>();
        private static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();

        /**
         * Links a mob to its owner's UUID; slotCost is summed per owner each tick to size the mana
         * upkeep, and shadowType holds the type string.
         */
        private static class ActiveShadow {
                net.minecraft.world.entity.Mob entity;
                UUID ownerId;
                int slotCost;
                String shadowType;

                ActiveShadow(net.minecraft.world.entity.Mob mob, UUID owner, int cost, String type) {
                        this.entity = mob;
                        this.ownerId = owner;
                        this.slotCost = cost;
                        this.shadowType = type;
                }
        }

        /**
         * A block position in a specific level with a remaining tick count; the aether step
         * creates these with 20 ticks.
         */
        private static class TempBlock {
                ServerLevel level;
                BlockPos pos;
                int ticks;

                TempBlock(ServerLevel l, BlockPos p, int t) {
                        level = l;
                        pos = p;
                        ticks = t;
                }
        }

        /**
         * Domain state with its owner and target; ticks is shown to the owner as whole seconds.
         */
        private static class ActiveDomain {
                final ServerLevel level;
                final BlockPos center;
                final UUID owner;
                final UUID target;
                int ticks;

                ActiveDomain(ServerLevel l, BlockPos c, UUID o, UUID t, int ticks) {
                        this.level = l;
                        this.center = c;
                        this.owner = o;
                        this.target = t;
                        this.ticks = ticks;
                }
        }

        /**
         * Snapshot of a position and a health value with a countdown; ticksLeft divided by 20
         * feeds the recall display.
         */
        private static class SavedState {
                final Vec3 pos;
                final float health;
                int ticksLeft;

                SavedState(Vec3 p, float h, int t) {
                        pos = p;
                        health = h;
                        ticksLeft = t;
                }
        }

        /**
         * Time-stop area around a centre point; frozenMobs collects mob UUIDs and ticksLeft is
         * shown to the caster.
         */
        private static class TimeStopZone {
                final ServerLevel level;
                final Vec3 center;
                final UUID caster;
                int ticksLeft;
                final List<UUID> frozenMobs = new ArrayList<>();

                TimeStopZone(ServerLevel l, Vec3 c, UUID cast, int t) {
                        this.level = l;
                        this.center = c;
                        this.caster = cast;
                        this.ticksLeft = t;
                }
        }

        /**
         * Sphere state with position, direction and owner; while isCharging is true, its owner's
         * status line shows the radius, which starts at 1.0.
         */
        private static class AnnihilationSphere {
                final ServerLevel level;
                Vec3 pos;
                Vec3 dir;
                final UUID owner;
                int flightTicks;
                boolean isCharging = true;
                boolean wasFired = false; // Флаг для определения режима полета
                double radius = 1.0;
                float damage = 6.0f;

                AnnihilationSphere(ServerLevel l, Vec3 p, Vec3 d, UUID o, int t) {
                        this.level = l;
                        this.pos = p;
                        this.dir = d;
                        this.owner = o;
                        this.flightTicks = t;
                }
        }
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
                // Works only in the END phase and only for server players, so each effect is
                // handled once per tick; the pattern binding supplies the ServerPlayer used
                // throughout.
                if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

                // 1. ЗАЧИСТКА ФАНТОМНЫХ ПРЕДМЕТОВ (Phantom Items)
                if (!player.getPersistentData().m_128471_("IsekaiIsCasting")) {
                        // Walks every inventory slot and empties each stack whose tag carries
                        // IsekaiPhantom; the whole scan is skipped while IsekaiIsCasting is set.
                        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                                net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(i);
                                if (stack.m_41782_() && stack.m_41783_().m_128471_("IsekaiPhantom")) {
                                        player.m_150109_().m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
                                }
                        }
                }

                // 2. ЕДИНЫЙ МЕНЕДЖЕР HUD (Собираем тикеры в одну строку)
                StringBuilder buffs = new StringBuilder();

                // Аннигиляция (Растущий радиус сферы)
                for (AnnihilationSphere s : ACTIVE_SPHERES) {
                        // The owner is matched by UUID, so a player sees one entry for each
                        // charging sphere they own; Locale.US keeps a dot as the decimal mark,
                        // e.g. radius 1.75 prints as 1.8.
                        if (s.owner.equals(player.m_20148_()) && s.isCharging)
                                buffs.append("§5🔮 Сфера: ").append(String.format(Locale.US, "%.1f", s.radius)).append("  ");
                }
                // Домен
                for (ActiveDomain d : ACTIVE_DOMAINS) {
                        // Integer division truncates, so 39 remaining ticks show as 1s.
                        if (d.owner.equals(player.m_20148_()))
                                buffs.append("§3💠 Домен: ").append(d.ticks / 20).append("s  ");
                }
                // Остановка Времени
                for (TimeStopZone z : TIME_STOP_ZONES) {
                        if (z.caster.equals(player.m_20148_()))
                                buffs.append("§e⌛ Таймстоп: ").append(z.ticksLeft / 20).append("s  ");
                }
                // Армия Теней & Оверлорд
                boolean hasShadows = false;
                int shadowCostPerTick = 0;
                // Sums the slot costs of every shadow this player owns; e.g. shadows costing 3 and
                // 2 give 5.
                for (ActiveShadow s : ACTIVE_SHADOWS) { if (s.ownerId.equals(player.m_20148_())) { hasShadows = true; shadowCostPerTick += s.slotCost; } }
                if (hasShadows) {
                        String title = player.getPersistentData().m_128461_("IsekaiTitle");
                        boolean isHero = title.equals("title.mahouisekai.hero");
                        int overloadTimer = player.getPersistentData().m_128451_("IsekaiShadowOverload");
                        boolean overloaded = overloadTimer > 0;
                        // The overload counter drops by one each tick while it is positive, so a
                        // stored 100 lasts 100 ticks.
                        if (overloaded) { player.getPersistentData().m_128405_("IsekaiShadowOverload", overloadTimer - 1); }

                        // Heroes pay no upkeep; other players pay on every 20th tick of their own
                        // tick count, at 10 mana per slot, so the 5-slot example costs 50, or 100
                        // while overloaded.
                        if (!isHero && player.f_19797_ % 20 == 0) {
                                int drainMP = shadowCostPerTick * 10;
                                if (overloaded) drainMP *= 2; // Удваиваем расход маны при перегрузке
                                // When consumeMana reports failure, the player gets the depletion
                                // message and recallShadows runs for this player.
                                if (!consumeMana(player, drainMP)) {
                                        player.m_213846_(Component.m_237115_("message.mahouisekai.shadows_mana_depleted"));
                                        recallShadows(player);
                                }
                        }
                        // Кастомная надпись
                        if (overloaded) buffs.append("§5🔥 Оверлорд Теней  ");
                        else buffs.append("§8👥 Тени активны  ");
                }
                // Шаг Небес (Воздушные платформы)
                if (AETHER_WALKERS.containsKey(player.m_20148_())) {
                        // The remaining tick count is read for display only; this handler leaves
                        // it unchanged.
                        int ticksLeft = AETHER_WALKERS.get(player.m_20148_());
                        buffs.append("§b🌌 Шаг: ").append(ticksLeft / 20).append("s  ");

                        ServerLevel level = (ServerLevel) player.m_9236_();
                        // The platform covers the 3×3 layer one block below the player's block
                        // position and follows the player each tick.
                        BlockPos centerPos = player.m_20183_().m_7495_();
                        for (int dx = -1; dx <= 1; dx++) {
                                for (int dz = -1; dz <= 1; dz++) {
                                        BlockPos p = centerPos.m_7918_(dx, 0, dz);
                                        // Only cells that pass the state check are filled, and
                                        // each filled cell is added to TEMP_BLOCKS with 20 ticks,
                                        // so a player standing still adds entries only where a
                                        // cell passes the check again.
                                        if (level.m_8055_(p).m_60795_()) {
                                                level.m_46597_(p, net.minecraft.world.level.block.Blocks.f_50203_.m_49966_());
                                                TEMP_BLOCKS.add(new TempBlock(level, p, 20));
                                        }
                                }
                        }
                }
                // Эхо Магии
                if (player.getPersistentData().m_128471_("IsekaiMagicEchoActive")) {
                        buffs.append("§d🔄 ");
                        if (player.f_19797_ % 4 == 0 && player.m_9236_() instanceof ServerLevel level) {
                                // On every 4th tick, two particles appear on a circle of radius
                                // 0.4 about 2.3 blocks above the feet; the angle grows by 0.15 rad
                                // per tick, so each spawn sits 0.6 rad further round the circle.
                                double angle = player.f_19797_ * 0.15;
                                double cx = player.m_20185_() + 0.4 * Math.cos(angle);
                                double cz = player.m_20189_() + 0.4 * Math.sin(angle);
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_, cx, player.m_20186_() + 2.3, cz, 1, 0, 0, 0, 0);
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175827_, cx, player.m_20186_() + 2.3, cz, 1, 0, 0, 0, 0);
                        }
                }
                // Хроно-Стазис
                int stasisTicks = player.getPersistentData().m_128451_("IsekaiChronoStasis");
                if (stasisTicks > 0) {
                        // The stored count drops by one each tick, while the display uses the
                        // value read before the decrement, e.g. a stored 20 shows 1s.
                        player.getPersistentData().m_128405_("IsekaiChronoStasis", stasisTicks - 1);
                        buffs.append("§e⏳ ").append(stasisTicks / 20).append("s  ");
                        // The particle timing follows the remaining count rather than the game
                        // tick, so particles appear at 20, 10 and so on.
                        if (stasisTicks % 10 == 0) {
                                ServerLevel level = (ServerLevel) player.m_9236_();
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.3, 0.5, 0.3, 0.02);
                        }
                }
                // Жажда Крови
                int rageTicks = player.getPersistentData().m_128451_("IsekaiBloodRage");
                if (rageTicks > 0) {
                        player.getPersistentData().m_128405_("IsekaiBloodRage", rageTicks - 1);
                        buffs.append("§4🩸 ").append(rageTicks / 20).append("s  ");
                        // This is true only on the tick the stored value goes from 1 to 0, so the
                        // attribute call and the end message happen once; hp can be null, so the
                        // call is guarded.
                        if (rageTicks - 1 <= 0) {
                                net.minecraft.world.entity.ai.attributes.AttributeInstance hp = player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                                if (hp != null) hp.m_22120_(java.util.UUID.fromString("BBBB0000-0000-0000-0000-000000000001"));
                                player.m_213846_(Component.m_237115_("message.mahouisekai.blood_rage_end"));
                        }
                }
                // Дар Судьбы
                int fortuneTicks = player.getPersistentData().m_128451_("IsekaiFortuneGift");
                if (fortuneTicks > 0) {
                        player.getPersistentData().m_128405_("IsekaiFortuneGift", fortuneTicks - 1);
                        buffs.append("§a🍀 ").append(fortuneTicks / 20).append("s  ");
                        // Like stasis, particles are timed by the remaining count, once every 10
                        // ticks.
                        if (fortuneTicks % 10 == 0 && player.m_9236_() instanceof ServerLevel level) {
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3, 0.5, 0.5, 0.5, 0.01);
                        }
                }
                // Врата Времени
                if (RECALL_STATES.containsKey(player.m_20148_())) {
                        SavedState state = RECALL_STATES.get(player.m_20148_());
                        buffs.append("§d🌀 ").append(state.ticksLeft / 20).append("s  ");
                        // Recall particles use the player's tick count and appear every 3rd tick
                        // while a state exists.
                        if (player.f_19797_ % 3 == 0 && player.m_9236_() instanceof ServerLevel level) {
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.4, 0.8, 0.4, 0.05);
                        }
                }
                // Немота (Silenced)
                int silenceTicks = player.getPersistentData().m_128451_("IsekaiSilenced");
                if (silenceTicks > 0) {
                        // The silence count drops once per tick, and the tag shows for as long as
                        // it stays positive.
                        player.getPersistentData().m_128405_("IsekaiSilenced", silenceTicks - 1);
                        buffs.append("§8[Заглушен] ");
                        if (player.f_19797_ % 5 == 0 && player.m_9236_() instanceof ServerLevel level) {
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3, 0.3, 0.5, 0.3, 0.01);
                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 2, 0.3, 0.5, 0.3, 0.01);
                        }
                }

                // A positive IsekaiUIOverride count suppresses the combined line; the check below
                // uses the value read before the decrement, so a stored 1 still suppresses this
                // tick and the line returns on the next.
                int overrideTicks = player.getPersistentData().m_128451_("IsekaiUIOverride");
                if (overrideTicks > 0) player.getPersistentData().m_128405_("IsekaiUIOverride", overrideTicks - 1);

                // ЕДИНЫЙ ВЫВОД
                if (buffs.length() > 0 && overrideTicks <= 0) {
                        // Nothing is sent when no effect added text to the buffer.
                        player.m_5661_(Component.m_237113_(buffs.toString()), true);
                }
        }
        @SubscribeEvent
        public static void onLivingDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
                // Returns early depending on the level's side check; the cast to ServerLevel below
                // relies on this return.
                if (event.getEntity().m_9236_().m_5776_()) return;

                net.minecraft.world.entity.LivingEntity deceased = event.getEntity();
                ServerLevel level = (ServerLevel) deceased.m_9236_();

                // Проверяем, был ли моб помечен заклинанием
                if (!deceased.getPersistentData().m_128471_("IsekaiSoulTarget")) return;

                // Проверяем, что убил его именно игрок
                net.minecraft.world.entity.Entity killer = event.getSource().m_7639_();
                // Only a ServerPlayer found as the source's entity can capture; any other killer
                // leaves the mark unused.
                if (killer instanceof ServerPlayer player) {

                        // The registry key of the mob's type is both the key for the cost lookup
                        // and the entry stored in the shadow inventory.
                        String mobType = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(deceased.m_6095_()).toString();
                        int cost = getShadowCost(mobType);
                        String title = player.getPersistentData().m_128461_("IsekaiTitle");
                        boolean isHero = title.equals("title.mahouisekai.hero");
                        int maxTier = getMaxAllowedShadowCost(title);

                        // Титул слишком низок для такой тени
                        if (cost > maxTier && !isHero) {
                                // Non-heroes are refused when the cost exceeds the tier that their
                                // title allows.
                                player.m_213846_(Component.m_237115_("message.mahouisekai.shadow_title_too_low"));
                                return;
                        }

                        // ВЕРОЯТНОСТЬ ЗАХВАТА
                        double roll = level.f_46441_.m_188500_();
                        // Heroes keep a chance of 1.0; others get 0.15 for cost 10 or more, 0.25
                        // for 5 to 9, 0.50 for 2 to 4, and 1.0 for cost 1 or less.
                        double requiredChance = 1.0;
                        if (!isHero) {
                                if (cost >= 10) requiredChance = 0.15;      // 15%
                                else if (cost >= 5) requiredChance = 0.25;  // 25%
                                else if (cost >= 2) requiredChance = 0.50;  // 50%
                        }

                        // A roll above the chance fails, e.g. a cost-7 mob is captured only when
                        // the roll is at most 0.25.
                        if (roll > requiredChance) {
                                sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_soul_faded"));
                                return;
                        }

                        String inv = player.getPersistentData().m_128461_("IsekaiShadowInventory");
                        int currentUsedSlots = 0;
                        // The inventory is a comma-separated list of type ids, and used slots are
                        // the sum of their costs; an empty string means zero slots used.
                        if (inv != null && !inv.isEmpty()) {
                                for (String s : inv.split(",")) currentUsedSlots += getShadowCost(s);
                        }

                        // Capacity is 10 slots: with 7 used, a cost-3 mob fits exactly, while a
                        // cost-5 mob gets the storage-full message.
                        if (currentUsedSlots + cost <= 10) {
                                // Skips the comma when the list is empty, so the split above never
                                // yields a blank entry.
                                String newInv = (inv == null || inv.isEmpty()) ? mobType : inv + "," + mobType;
                                player.getPersistentData().m_128359_("IsekaiShadowInventory", newInv);

                                // Сочные эффекты захвата
                                level.m_5594_(null, deceased.m_20183_(), net.minecraft.sounds.SoundEvents.f_215740_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
                                level.m_5594_(null, deceased.m_20183_(), net.minecraft.sounds.SoundEvents.f_12376_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);

                                // Вихрь душ от моба к игроку
                                net.minecraft.world.phys.Vec3 start = deceased.m_20182_().m_82520_(0, 1, 0);
                                net.minecraft.world.phys.Vec3 end = player.m_20182_().m_82520_(0, 1, 0);
                                // Draws four strands of 21 points from the mob to the player, each
                                // one block above their positions.
                                for (int c = 0; c < 4; c++) {
                                        for (int i = 0; i <= 20; i++) {
                                                double t = i / 20.0;
                                                net.minecraft.world.phys.Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_(t));
                                                // Each point lies at fraction t along the line and
                                                // is pushed sideways by sin(tπ)·1.5 in one of four
                                                // directions 90° apart, so the strands meet at both
                                                // ends and bulge 1.5 blocks at t = 0.5.
                                                double offsetX = Math.sin(t * Math.PI) * Math.cos(c * Math.PI / 2.0) * 1.5;
                                                double offsetZ = Math.sin(t * Math.PI) * Math.sin(c * Math.PI / 2.0) * 1.5;
                                                p = p.m_82520_(offsetX, 0, offsetZ);
                                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235898_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.01);
                                                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.01);
                                        }
                                }
                                sendMsg(player, Component.m_237115_("message.mahouisekai.shadow_absorbed"));
                        } else {
                                player.m_213846_(Component.m_237115_("message.mahouisekai.shadow_storage_full"));
                        }
                }
        }

        // --- ПРЕДОТВРАЩАЕМ БРАТОУБИЙСТВО У ТЕНЕЙ ---
        @SubscribeEvent
        public static void onSetTarget(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
                // Проверяем, не является ли сам атакующий Тенью
                if (event.getEntity().getPersistentData().m_128441_("IsekaiShadowOwner")) {
                        // The owner UUID stored on the attacking shadow is compared with the new
                        // target's own UUID and with any owner UUID stored on the target.
                        java.util.UUID ownerId = event.getEntity().getPersistentData().m_128342_("IsekaiShadowOwner");
                        net.minecraft.world.entity.LivingEntity newTarget = event.getNewTarget();

                        // Если цель — сам Владелец ИЛИ это другой Тень этого же Владельца -> ОТМЕНА АТАКИ
                        if (newTarget != null) {
                                if (newTarget.m_20148_().equals(ownerId) ||
                                        (newTarget.getPersistentData().m_128441_("IsekaiShadowOwner") && newTarget.getPersistentData().m_128342_("IsekaiShadowOwner").equals(ownerId))) {
                                        // Clearing the new target cancels the switch, so a shadow
                                        // does not pick its owner or a shadow of the same owner
                                        // through this event.
                                        event.setNewTarget(null);
                                }
                        }
                }
        }
}
