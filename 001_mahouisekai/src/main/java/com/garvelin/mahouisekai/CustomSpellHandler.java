/*
 * Declares the state holders and static registries for timed spell effects, and runs "virtual"
 * casting, where an item from the mahoutsukai namespace is briefly put into a player's offhand and
 * used there. On press, castVirtualMahou saves the real offhand item in SAVED_OFFHAND_ITEMS,
 * inserts a tagged phantom stack, uses it, and sets the IsekaiIsCasting flag. On release, or when
 * the player logs out, restoreOffhand clears the phantom and puts the saved item back. For spell
 * IDs that needsMemory accepts, PLAYER_MAHOU_ITEMS keeps one stack per player and spell so the
 * item's state survives between casts. exitRealityMarble reads the return point that casting spell
 * 10 records in persistent data.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles custom spells: nested state holders for active effects, the
 * shared registries that track them, and helpers for the virtual mahou item
 * and offhand swapping used while a spell is cast.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    // =========================================================================
    // STATE HOLDERS
    // =========================================================================

    private static class ActiveWell {
        /**
         * World, centre and owner of a well effect; all three are final, and ticksLeft is the only
         * field that can change after construction.
         */
        final ServerLevel level;
        final Vec3 center;
        final UUID ownerId;
        int ticksLeft;

        ActiveWell(ServerLevel level, Vec3 center, UUID ownerId, int ticksLeft) {
            this.level = level;
            this.center = center;
            this.ownerId = ownerId;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * A block position in a given level with a tick counter; unlike ActiveWell, every field here
     * can be reassigned.
     */
    private static class TempBlock {
        ServerLevel level;
        net.minecraft.core.BlockPos pos;
        int ticks;

        TempBlock(ServerLevel level, net.minecraft.core.BlockPos pos, int ticks) {
            this.level = level;
            this.pos = pos;
            this.ticks = ticks;
        }
    }

    private static class PendingRailgun {
        ServerPlayer p;
        net.minecraft.world.phys.Vec3 look;
        int ticks;

        /**
         * The ticks counter always starts at 30; only the player and look vector come from the
         * caller.
         */
        PendingRailgun(ServerPlayer player, net.minecraft.world.phys.Vec3 look) {
            this.p = player;
            this.look = look;
            this.ticks = 30;
        }
    }

    private static class ActiveDomain {
        final ServerLevel level;
        final net.minecraft.core.BlockPos center;
        /**
         * Owner and target are kept as UUIDs rather than entity references, so the entities have
         * to be looked up in the level when they are needed.
         */
        final UUID owner, target;
        int ticks;

        ActiveDomain(ServerLevel level, net.minecraft.core.BlockPos center, UUID owner, UUID target, int ticks) {
            this.level = level;
            this.center = center;
            this.owner = owner;
            this.target = target;
            this.ticks = ticks;
        }
    }

    /**
     * A snapshot of position and health with a countdown; RECALL_STATES keys these by UUID, so
     * each UUID holds at most one snapshot and a new put replaces the old one.
     */
    private static class SavedState {
        final net.minecraft.world.phys.Vec3 pos;
        final float health;
        int ticksLeft;

        SavedState(net.minecraft.world.phys.Vec3 pos, float health, int ticksLeft) {
            this.pos = pos;
            this.health = health;
            this.ticksLeft = ticksLeft;
        }
    }

    private static class TimeStopZone {
        final ServerLevel level;
        final net.minecraft.world.phys.Vec3 center;
        final UUID caster;
        int ticksLeft;
        /**
         * Each zone gets its own empty list at construction, so frozen mobs are tracked per zone
         * and not shared between zones.
         */
        final List<UUID> frozenMobs = new ArrayList<>();

        TimeStopZone(ServerLevel level, net.minecraft.world.phys.Vec3 center, UUID caster, int ticksLeft) {
            this.level = level;
            this.center = center;
            this.caster = caster;
            this.ticksLeft = ticksLeft;
        }
    }

    private static class ActiveLink {
        final ServerLevel level;
        final List<UUID> targetIds;
        int ticksLeft;

        ActiveLink(ServerLevel level, List<UUID> targetIds, int ticksLeft) {
            this.level = level;
            // The caller's list is stored directly, not copied, so later changes to that list show
            // through in this link.
            this.targetIds = targetIds;
            this.ticksLeft = ticksLeft;
        }
    }

    private static class AnnihilationSphere {
        final ServerLevel level;
        net.minecraft.world.phys.Vec3 pos;
        net.minecraft.world.phys.Vec3 dir;
        final UUID owner;
        int flightTicks;

        /**
         * Every sphere starts out charging and not fired, with radius 1.0 and damage 6.0f; pos and
         * dir are not final, so they can be replaced while the sphere moves.
         */
        boolean isCharging = true;
        boolean wasFired = false;
        double radius = 1.0;
        float damage = 6.0f;

        AnnihilationSphere(ServerLevel level, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 dir, UUID owner, int flightTicks) {
            this.level = level;
            this.pos = pos;
            this.dir = dir;
            this.owner = owner;
            this.flightTicks = flightTicks;
        }
    }

    /**
     * The registries are static and shared by all players; they are plain ArrayList and HashMap
     * instances with no synchronization.
     */
    private static final List<ActiveWell> ACTIVE_WELLS = new ArrayList<>();
    /**
     * Keyed by UUID with an Integer value, so each UUID has at most one entry.
     */
    private static final Map<UUID, Integer> AETHER_WALKERS = new HashMap<>();
    private static final List<TempBlock> TEMP_BLOCKS = new ArrayList<>();
    private static final List<PendingRailgun> PENDING_RAILGUNS = new ArrayList<>();
    private static final List<ActiveDomain> ACTIVE_DOMAINS = new ArrayList<>();
    private static final Map<UUID, SavedState> RECALL_STATES = new HashMap<>();
    private static final List<TimeStopZone> TIME_STOP_ZONES = new ArrayList<>();
    private static final List<ActiveLink> ACTIVE_LINKS = new ArrayList<>();
    private static final List<AnnihilationSphere> ACTIVE_SPHERES = new ArrayList<>();

    private static final List<UUID> PROCESSING_HURT = new ArrayList<>();

    /**
     * A map and not a list, so each owner UUID can hold at most one active shield.
     */
    private static final Map<UUID, ActiveManaShield> ACTIVE_SHIELDS = new HashMap<>();

    private static final List<SpatialSlash> SPATIAL_SLASHES = new ArrayList<>();

    private static final Map<UUID, VampiricTouch> VAMPIRIC_TOUCHES = new HashMap<>();

    private static final List<ElementalProjectile> ELEMENTAL_PROJECTILES = new ArrayList<>();

    private static final List<PendingEcho> PENDING_ECHOS = new ArrayList<>();

    /**
     * These map a UUID to the level it belongs to; a second put for the same UUID replaces the
     * stored level.
     */
    private static final Map<UUID, ServerLevel> ACTIVE_MENDINGS = new HashMap<>();
    private static final Map<UUID, ServerLevel> ACTIVE_REJUVENATIONS = new HashMap<>();

    // Position history per entity, held weakly so unloaded entities drop out
    private static final Map<LivingEntity, List<net.minecraft.world.phys.Vec3>> POS_HISTORY = new java.util.WeakHashMap<>();

    private static final List<DesyncPhantom> DESYNC_PHANTOMS = new ArrayList<>();

    private static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();

    private static class ActiveManaShield {
        ServerLevel level;
        UUID owner;
        /**
         * Starts false for every new shield.
         */
        boolean tookDamage = false;

        ActiveManaShield(ServerLevel level, UUID owner) {
            this.level = level;
            this.owner = owner;
        }
    }

    private static class SpatialSlash {
        ServerLevel level;
        UUID owner;
        Vec3 pos, dir, right;
        /**
         * Every slash starts with warmup 40 and lifeTime 15, whatever the caller passes.
         */
        int warmup = 40, lifeTime = 15;

        SpatialSlash(ServerLevel level, UUID owner, Vec3 pos, Vec3 dir, Vec3 right) {
            this.level = level; this.owner = owner; this.pos = pos; this.dir = dir; this.right = right;
        }
    }

    private static class VampiricTouch {
        ServerLevel level;
        UUID owner;
        VampiricTouch(ServerLevel level, UUID owner) { this.level = level; this.owner = owner; }
    }

    private static class ElementalProjectile {
        /**
         * The affinity is kept as a free-form String, so any value can be stored.
         */
        ServerLevel level; UUID owner; Vec3 pos; Vec3 vel; String affinity; int ticksLeft;
        ElementalProjectile(ServerLevel l, UUID o, Vec3 p, Vec3 v, String a, int t) {
            this.level = l; this.owner = o; this.pos = p; this.vel = v; this.affinity = a; this.ticksLeft = t;
        }
    }

    private static class PendingEcho {
        ServerLevel level; UUID owner; int spellId; int ticksLeft;
        /**
         * Records which spell ID to repeat, for which owner, and after how many ticks.
         */
        PendingEcho(ServerLevel l, UUID o, int id, int t) { level = l; owner = o; spellId = id; ticksLeft = t; }
    }

    private static class DesyncPhantom {
        ServerLevel level;
        Slime entity;
        UUID targetId;
        float damageTaken;
        int ticksLeft;
        UUID ownerId;

        DesyncPhantom(ServerLevel level, Slime entity, UUID targetId, UUID ownerId) {
            this.level = level; this.entity = entity; this.targetId = targetId; this.ownerId = ownerId;
            // damageTaken starts at zero; the phantom's own Slime is held directly, while the
            // target and owner are held by UUID.
            this.damageTaken = 0;
            this.ticksLeft = 100; // 5 seconds lifespan
        }
    }

    private static class ActiveShadow {
        net.minecraft.world.entity.Mob entity;
        UUID ownerId;
        int slotCost;
        String shadowType;

        /**
         * slotCost and shadowType are stored as given, with no range check here.
         */
        ActiveShadow(net.minecraft.world.entity.Mob entity, UUID ownerId, int slotCost, String shadowType) {
            this.entity = entity;
            this.ownerId = ownerId;
            this.slotCost = slotCost;
            this.shadowType = shadowType;
        }
    }

    private static class ActiveLeyline {
        ServerLevel level;
        UUID ownerId;
        List<net.minecraft.core.BlockPos> targets;
        int ticksLeft;

        /**
         * The targets list is stored by reference, as in ActiveLink.
         */
        ActiveLeyline(ServerLevel level, UUID ownerId, List<net.minecraft.core.BlockPos> targets) {
            this.level = level;
            this.ownerId = ownerId;
            this.targets = targets;
            this.ticksLeft = 200; // 10 seconds
        }
    }

    private static final List<ActiveLeyline> ACTIVE_LEYLINES = new ArrayList<>();

    private static class ChargingExplosion {
        ServerLevel level;
        UUID ownerId;
        int ticksLeft;
        int storedMana;

        /**
         * storedMana is fixed at construction; only ticksLeft is meant to count down.
         */
        ChargingExplosion(ServerLevel level, UUID ownerId, int ticksLeft, int storedMana) {
            this.level = level;
            this.ownerId = ownerId;
            this.ticksLeft = ticksLeft;
            this.storedMana = storedMana;
        }
    }

    private static final List<ChargingExplosion> CHARGING_EXPLOSIONS = new ArrayList<>();

    private static class DamageDeferral {
        ServerLevel level;
        UUID ownerId;
        float storedDamage;
        int phase;
        int ticksLeft;

        /**
         * Every deferral starts with no stored damage and phase 0.
         */
        DamageDeferral(ServerLevel level, UUID ownerId) {
            this.level = level;
            this.ownerId = ownerId;
            this.storedDamage = 0;
            this.phase = 0;
            this.ticksLeft = 100; // 5 seconds
        }
    }

    /**
     * Keyed by owner UUID, so each owner has at most one deferral at a time.
     */
    private static final Map<UUID, DamageDeferral> DAMAGE_DEFERRALS = new HashMap<>();

    // =========================================================================
    // VIRTUAL CAST HELPERS
    // =========================================================================

    private static final java.util.Map<UUID, ItemStack> SAVED_OFFHAND_ITEMS = new java.util.HashMap<>();

    /**
     * Outer key is the player UUID and inner key is the spell ID; both levels are filled lazily
     * through computeIfAbsent.
     */
    private static final java.util.Map<java.util.UUID, java.util.Map<Integer, ItemStack>> PLAYER_MAHOU_ITEMS = new java.util.HashMap<>();

    public static ItemStack getVirtualMahouItem(ServerPlayer player) {
        // Without the IsekaiVirtualHold flag, the method returns the shared ItemStack.f_41583_
        // constant and touches no map.
        if (!player.getPersistentData().m_128471_("IsekaiVirtualHold")) {
            return ItemStack.f_41583_;
        }

        // Spell ID and item name stored for the virtual hold
        int spellId = player.getPersistentData().m_128451_("IsekaiVirtualSpellId");
        // The stack is built only the first time a (player, spellId) pair is seen. For example,
        // once player A with spell 5 has a stack, later calls return that same instance even if
        // IsekaiVirtualItemName has changed since.
        String itemName = player.getPersistentData().m_128461_("IsekaiVirtualItemName");

        // Fetch the specific item for this player and spell, creating it if it doesn't exist.
        return PLAYER_MAHOU_ITEMS.computeIfAbsent(player.m_20148_(), k -> new java.util.HashMap<>())
                .computeIfAbsent(spellId, k -> new ItemStack(
                        net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                                new net.minecraft.resources.ResourceLocation("mahoutsukai", itemName))
                ));
    }

    // Spells whose item stack is kept per player between casts
    private static boolean needsMemory(int itemId) {
        // Only IDs 5, 7 and 46 return true; any other ID, including the -1 that restoreOffhand
        // receives from the cleanup paths, returns false.
        return switch (itemId) {
            case 5,
                 7,
                 46 ->
                    true;
            default -> false;
        };
    }

    /**
     * Chat variant: the message is sent only when IsekaiMessagesMuted is not set in the player's
     * persistent data.
     */
    public static void sendMsg(ServerPlayer player, net.minecraft.network.chat.Component message) {
        // Check if they muted us
        if (!player.getPersistentData().m_128471_("IsekaiMessagesMuted")) {
            player.m_213846_(message);
        }
    }

    /**
     * Same mute check as the other overload, but isOverlay is passed through, so the caller
     * chooses where the text appears.
     */
    public static void sendMsg(ServerPlayer player, net.minecraft.network.chat.Component message, boolean isOverlay) {
        // Check for mute
        if (!player.getPersistentData().m_128471_("IsekaiMessagesMuted")) {
            // Send overlay messages (like spell mode changes)
            player.m_5661_(message, isOverlay);
        }
    }

    /**
     * Returns true when a cast or a release cleanup happened, and false when the item can't be
     * resolved, when a sneaking mode switch ran, or when a release arrives with no cast in
     * progress.
     */
    private static boolean castVirtualMahou(ServerPlayer player, String itemName, boolean isPressed, int spellId) {
        net.minecraft.world.item.Item mahouItem = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation("mahoutsukai", itemName));

        // The lookup result is compared against both null and Items.f_41852_, and in either case
        // the method gives up before any state changes.
        if (mahouItem == null || mahouItem == net.minecraft.world.item.Items.f_41852_) return false;

        if (isPressed) {
            // Clean up stuck offhand
            if (SAVED_OFFHAND_ITEMS.containsKey(player.m_20148_())) {
                // Passing -1 makes needsMemory false, so a leftover item from an earlier cast is
                // cleared and the real offhand item restored without being saved as spell memory.
                restoreOffhand(player, -1);
            }

            // Get (or create) the correct Memory based on Spell ID
            ItemStack magicStack;
            // Memory spells reuse the stored stack instance; all other spells get a new stack on
            // every press.
            if (needsMemory(spellId)) {
                magicStack = PLAYER_MAHOU_ITEMS.computeIfAbsent(player.m_20148_(), k -> new java.util.HashMap<>())
                        .computeIfAbsent(spellId, k -> new ItemStack(mahouItem));
            } else {
                magicStack = new ItemStack(mahouItem);
            }

            // Tag it as a phantom item cast by this player
            magicStack.m_41784_().m_128379_("IsekaiPhantom", true);
            // The tags are written onto the stack itself, so for memory spells they stay on the
            // stored instance between casts.
            magicStack.m_41784_().m_128362_("MAHOUTSUKAI_CASTER_UUID", player.m_20148_());
            magicStack.m_41784_().m_128359_("MAHOUTSUKAI_CASTER_NAME", player.m_6302_());
            magicStack.m_41784_().m_128359_("MAHOUTSUKAI_CASTER", player.m_6302_());

            // Sneaking switches the stored item's mode instead of casting
            if (player.m_6047_() && needsMemory(spellId)) {
                // A copy of the current offhand item is kept so it can be put back right after the
                // mode switch.
                net.minecraft.world.item.ItemStack oldOffhand = player.m_21206_().m_41777_();

                player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, magicStack);
                magicStack.m_41682_(player.m_9236_(), player, net.minecraft.world.InteractionHand.OFF_HAND);
                // The get cannot return null here, because computeIfAbsent above has already
                // created this player's map for memory spells; a copy of the resulting offhand
                // stack becomes the new memory.
                PLAYER_MAHOU_ITEMS.get(player.m_20148_()).put(spellId, player.m_21206_().m_41777_());

                player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, oldOffhand);

                sendMsg(player, net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.spell_mode_changed"), true);
                player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.5f);
                // false tells the caller that no cast happened, even though the mode changed.
                return false;
            }

            // Full magic cast swapping
            if (!SAVED_OFFHAND_ITEMS.containsKey(player.m_20148_())) {
                // The real offhand item is copied before anything is placed in that slot, so
                // restoreOffhand can hand it back later.
                SAVED_OFFHAND_ITEMS.put(player.m_20148_(), player.m_21206_().m_41777_());
            }

            // This flag is what the release branch checks to decide whether cleanup is needed.
            player.getPersistentData().m_128379_("IsekaiIsCasting", true);
            // The offhand is emptied before the phantom goes in, and the phantom is inserted only
            // after f_36095_.m_38946_() runs.
            player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, net.minecraft.world.item.ItemStack.f_41583_);
            player.f_36095_.m_38946_();
            player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, magicStack);

            // Use on a block is tried first, within a reach of 5.0; the result is cast straight to
            // BlockHitResult.
            net.minecraft.world.phys.BlockHitResult hit = (net.minecraft.world.phys.BlockHitResult) player.m_19907_(5.0D, 0.0F, false);
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                net.minecraft.world.item.context.UseOnContext ctx = new net.minecraft.world.item.context.UseOnContext(player, net.minecraft.world.InteractionHand.OFF_HAND, hit);
                net.minecraft.world.InteractionResult result = magicStack.m_41661_(ctx);

                // When the block use reports m_19077_(), the offhand is restored right away and
                // the air use below is skipped.
                if (result.m_19077_()) {
                    restoreOffhand(player, spellId);
                    return true;
                }
            }

            net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> holder = magicStack.m_41682_(player.m_9236_(), player, net.minecraft.world.InteractionHand.OFF_HAND);
            // The stack returned by the air use replaces the phantom, and it stays in the offhand
            // until the key is released.
            player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, holder.m_19095_());

            // Spell 10 records the player's position and dimension ID, which exitRealityMarble
            // later reads back.
            if (spellId == 10) {
                player.getPersistentData().m_128347_("IsekaiMarbleX", player.m_20185_());
                player.getPersistentData().m_128347_("IsekaiMarbleY", player.m_20186_());
                player.getPersistentData().m_128347_("IsekaiMarbleZ", player.m_20189_());
                player.getPersistentData().m_128359_("IsekaiMarbleDim", player.m_9236_().m_46472_().m_135782_().toString());
            }
            return true;

        } else {
            // RELEASED LOGIC (Cleanup)
            if (player.getPersistentData().m_128471_("IsekaiIsCasting")) {
                // m_21253_() is called before the offhand is restored; the real spell ID is passed
                // so memory spells keep the state of the used item.
                player.m_21253_();
                restoreOffhand(player, spellId);
                return true;
            }
        }

        return false;
    }

    private static void restoreOffhand(ServerPlayer player, int spellId) {
        // The casting flag is cleared first, on every call, even if nothing else below applies.
        player.getPersistentData().m_128379_("IsekaiIsCasting", false);
        net.minecraft.world.item.ItemStack offhand = player.m_21206_();
        boolean isPhantom = offhand.m_41782_() && offhand.m_41783_().m_128471_("IsekaiPhantom");
        // An item counts as a mahoutsukai item when its toString contains "mahoutsukai", which
        // catches such an item even after its IsekaiPhantom tag is gone.
        boolean isMahouItemBugged = offhand.m_41720_().toString().contains("mahoutsukai");

        // Only clear the offhand if it holds our phantom or a mahoutsukai item
        if (isPhantom || isMahouItemBugged) {
            // Keep a copy of the used item
            if (needsMemory(spellId) && !offhand.m_41619_()) {
                PLAYER_MAHOU_ITEMS.computeIfAbsent(player.m_20148_(), k -> new java.util.HashMap<>()).put(spellId, offhand.m_41777_());
            }

            // Remove the phantom so it doesn't visually occupy their hand
            player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        }

        // remove returns null when no real item was saved, and in that case the offhand is left as
        // the block above left it.
        net.minecraft.world.item.ItemStack restoredItem = SAVED_OFFHAND_ITEMS.remove(player.m_20148_());
        if (restoredItem != null) {
            // Drop any other item that ended up in the offhand meanwhile
            net.minecraft.world.item.ItemStack currentOffhand = player.m_21206_();
            // If a non-mahoutsukai item ended up in the offhand during the cast, it is passed to
            // m_36176_ instead of being overwritten. For example, a torch picked up mid-cast is
            // handed off before the saved shield goes back in.
            if (!currentOffhand.m_41619_() && !currentOffhand.m_41720_().toString().contains("mahoutsukai")) {
                player.m_36176_(currentOffhand, false);
            }
            player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, restoredItem);
        }
    }

    /**
     * On logout, a player still in the middle of a cast gets the real offhand item back, using -1
     * so no spell memory is written.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Put the real offhand item back before the player's data is saved
        if (event.getEntity() instanceof ServerPlayer player && SAVED_OFFHAND_ITEMS.containsKey(player.m_20148_())) {
            restoreOffhand(player, -1);
        }
    }

    /**
     * Reads the return point saved by spell 10, teleports the player there, and then deletes the
     * saved keys.
     */
    public static void exitRealityMarble(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();

        net.minecraft.server.level.ServerLevel targetLevel;
        // If the stored dimension is missing or can't be found, Level.f_46428_ is used instead.
        if (data.m_128441_("IsekaiMarbleDim")) {
            net.minecraft.resources.ResourceLocation dimLoc = new net.minecraft.resources.ResourceLocation(data.m_128461_("IsekaiMarbleDim"));
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimKey = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, dimLoc);
            targetLevel = player.m_20194_().m_129880_(dimKey);
            if (targetLevel == null) targetLevel = player.m_20194_().m_129880_(net.minecraft.world.level.Level.f_46428_);
        } else {
            targetLevel = player.m_20194_().m_129880_(net.minecraft.world.level.Level.f_46428_);
        }

        // Missing coordinates fall back to the player's current x and z with y set to 100.0; with
        // no keys at all, the player goes to (current x, 100.0, current z) in Level.f_46428_.
        double x = data.m_128441_("IsekaiMarbleX") ? data.m_128459_("IsekaiMarbleX") : player.m_20185_();
        double y = data.m_128441_("IsekaiMarbleY") ? data.m_128459_("IsekaiMarbleY") : 100.0;
        double z = data.m_128441_("IsekaiMarbleZ") ? data.m_128459_("IsekaiMarbleZ") : player.m_20189_();

        // The teleport happens only if a level was resolved; f_19789_ is reset to 0 after the
        // move.
        if (targetLevel != null) {
            player.m_8999_(targetLevel, x, y, z, player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0.0F;
            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.emergency_exit"));
        }

        // The keys are removed even when no teleport happened, so a second call falls back to the
        // defaults above.
        data.m_128473_("IsekaiMarbleX");
        data.m_128473_("IsekaiMarbleY");
        data.m_128473_("IsekaiMarbleZ");
        data.m_128473_("IsekaiMarbleDim");
    }

}
