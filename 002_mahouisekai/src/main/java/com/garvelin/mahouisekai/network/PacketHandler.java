/*
 * Sets up one Forge SimpleChannel and the messages the mod exchanges over it: mostly
 * server-to-client state pushes, plus a few client requests. Each nested packet class has the same
 * shape. A value constructor is used by the sender, toBytes writes fields in a fixed order, a
 * buffer constructor reads them back in that same order, and handle queues the real work with
 * enqueueWork before marking the packet handled. Client-bound handlers pass decoded values to
 * client stores and renderers, while server-bound handlers act only when getSender returns a
 * player. register must run before any send.
 */
package com.garvelin.mahouisekai.network;

import com.garvelin.mahouisekai.client.AnnihilationSphereRenderer;
import com.garvelin.mahouisekai.client.AwakeningVisualRenderer;
import com.garvelin.mahouisekai.client.ClientMagicData;
import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.DomainVisualRenderer;
import com.garvelin.mahouisekai.client.VampiricTouchRenderer;
import com.garvelin.mahouisekai.client.VeilOrbRenderer;
import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.util.GrimoireManager;
import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.TitleProgression;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Central packet registry.
 */
public class PacketHandler {
    /**
     * Sent as the channel version and compared with equals on both client and server, so a peer
     * reporting any other string is refused. The wire layout of the packets below is tied to this
     * value, so a change to any field order, field type or registration order needs a new string.
     */
    private static final String PROTOCOL_VERSION = "16";
    /**
     * Shared by every send in this class, including the static helpers syncPublicTitle and
     * syncTimers; incoming messages are routed by the ids assigned in register.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mahouisekai", "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals
    );

    /**
     * Assigns ids 0 to 19 in call order through id++, so CastSpellPacket is 0, SyncTitlePacket is
     * 1 and UpdateSpellLoadoutPacket is 19. Inserting or reordering a call shifts every later id,
     * so both sides must run the same sequence. The Optional direction limits which side may
     * receive each message.
     */
    public static void register() {
        int id = 0;
        INSTANCE.registerMessage(id++, CastSpellPacket.class,
                CastSpellPacket::toBytes, CastSpellPacket::new, CastSpellPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SyncTitlePacket.class,
                SyncTitlePacket::toBytes, SyncTitlePacket::new, SyncTitlePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncSpellsPacket.class,
                SyncSpellsPacket::toBytes, SyncSpellsPacket::new, SyncSpellsPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncCooldownPacket.class,
                SyncCooldownPacket::toBytes, SyncCooldownPacket::new, SyncCooldownPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncTimersPacket.class,
                SyncTimersPacket::toBytes, SyncTimersPacket::new, SyncTimersPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncAnnihilationSpheresPacket.class,
                SyncAnnihilationSpheresPacket::toBytes, SyncAnnihilationSpheresPacket::new,
                SyncAnnihilationSpheresPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncAwakeningVisualPacket.class,
                SyncAwakeningVisualPacket::toBytes, SyncAwakeningVisualPacket::new,
                SyncAwakeningVisualPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncDomainVisualsPacket.class,
                SyncDomainVisualsPacket::toBytes, SyncDomainVisualsPacket::new,
                SyncDomainVisualsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncVampiricTouchPacket.class,
                SyncVampiricTouchPacket::toBytes, SyncVampiricTouchPacket::new,
                SyncVampiricTouchPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncVeilBurstPacket.class,
                SyncVeilBurstPacket::toBytes, SyncVeilBurstPacket::new,
                SyncVeilBurstPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, RequestTitleConfigPacket.class,
                RequestTitleConfigPacket::toBytes, RequestTitleConfigPacket::new,
                RequestTitleConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SaveTitleConfigPacket.class,
                SaveTitleConfigPacket::toBytes, SaveTitleConfigPacket::new,
                SaveTitleConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SyncTitleConfigPacket.class,
                SyncTitleConfigPacket::toBytes, SyncTitleConfigPacket::new,
                SyncTitleConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, RequestManaConfigPacket.class,
                RequestManaConfigPacket::toBytes, RequestManaConfigPacket::new,
                RequestManaConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SaveManaConfigPacket.class,
                SaveManaConfigPacket::toBytes, SaveManaConfigPacket::new,
                SaveManaConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SyncManaConfigPacket.class,
                SyncManaConfigPacket::toBytes, SyncManaConfigPacket::new,
                SyncManaConfigPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SetMessagePreferencePacket.class,
                SetMessagePreferencePacket::toBytes, SetMessagePreferencePacket::new,
                SetMessagePreferencePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, SyncPlayerTitlePacket.class,
                SyncPlayerTitlePacket::toBytes, SyncPlayerTitlePacket::new,
                SyncPlayerTitlePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncSpellLoadoutPacket.class,
                SyncSpellLoadoutPacket::toBytes, SyncSpellLoadoutPacket::new,
                SyncSpellLoadoutPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, UpdateSpellLoadoutPacket.class,
                UpdateSpellLoadoutPacket::toBytes, UpdateSpellLoadoutPacket::new,
                UpdateSpellLoadoutPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Client-to-server toggle stored on the sender's persistent data. The only payload is one
     * boolean; the player it applies to comes from the connection, not from the packet.
     */
    public static class SetMessagePreferencePacket {
        private final boolean enabled;

        public SetMessagePreferencePacket(boolean enabled) {
            this.enabled = enabled;
        }

        public SetMessagePreferencePacket(FriendlyByteBuf buf) {
            this.enabled = buf.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // getSender is read here and captured by the queued task, which does nothing when it
            // is null.
            ServerPlayer player = context.getSender();
            context.enqueueWork(() -> {
                if (player != null) {
                    // Stores the inverse of the flag: enabled true writes IsekaiMessagesMuted as
                    // false, and enabled false writes it as true.
                    player.getPersistentData().m_128379_("IsekaiMessagesMuted", !enabled);
                }
            });
            // Marked handled right away on the network thread; the queued task runs later on the
            // main thread.
            context.setPacketHandled(true);
        }
    }

    /**
     * Public title of one entity plus an ascended flag, sent to clients tracking that entity and
     * keyed there by entityId.
     */
    public static class SyncPlayerTitlePacket {
        private final int entityId;
        private final String title;
        private final boolean ascended;

        public SyncPlayerTitlePacket(int entityId, String titleId, boolean ascended) {
            this.entityId = entityId;
            // A null title id becomes the empty string so toBytes never has to encode null. The
            // empty string is also what syncPublicTitle sends for a player with no shown title.
            this.title = titleId == null ? "" : titleId;
            this.ascended = ascended;
        }

        public SyncPlayerTitlePacket(FriendlyByteBuf buf) {
            this.entityId = buf.m_130242_();
            // The 256 passed here matches the 256 in toBytes; the two limits must change together.
            this.title = buf.m_130136_(256);
            this.ascended = buf.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130072_(title, 256);
            buf.writeBoolean(ascended);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Hands the decoded values to ClientMagicData.setPlayerTitle on the client main
            // thread, keyed by entityId.
            context.enqueueWork(() -> ClientMagicData.setPlayerTitle(entityId, title, ascended));
            context.setPacketHandled(true);
        }
    }

    /**
     * Builds and broadcasts the title other players should see. The title is read from IsekaiTitle
     * only when IsekaiAwakened is set; otherwise it is empty. Ascended is sent only for a
     * non-empty title that TitleProgression.isAscended accepts, so an unawakened player with a
     * stored title still sends an empty title and false. TRACKING_ENTITY_AND_SELF reaches players
     * tracking this one as well as the player's own client.
     */
    public static void syncPublicTitle(ServerPlayer player) {
        String title = player.getPersistentData().m_128471_("IsekaiAwakened")
                ? player.getPersistentData().m_128461_("IsekaiTitle") : "";
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new SyncPlayerTitlePacket(player.m_19879_(), title,
                        !title.isEmpty() && TitleProgression.isAscended(player)));
        // Both refresh calls run on the server after the packet is queued, so the player's display
        // name and tab list name are recomputed alongside the title change.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    /**
     * Sends the timer lines only to the given player. The packet copies the list when it is built,
     * so the caller may reuse or clear its list afterwards.
     */
    public static void syncTimers(ServerPlayer player, List<Component> timers) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new SyncTimersPacket(timers));
    }

    /**
     * Title data for the local player's own UI, with an ascension count. It differs from
     * SyncPlayerTitlePacket, which carries another entity's public title.
     */
    public static class SyncTitlePacket {
        private final String title;
        private final boolean ascended;
        private final int ascensions;

        public SyncTitlePacket(String title) {
            // Shorthand for a plain title: ascended false and zero ascensions.
            this(title, false, 0);
        }

        public SyncTitlePacket(String title, boolean ascended, int ascensions) {
            this.title = title;
            this.ascended = ascended;
            // Negative counts are clamped, so -3 is stored and sent as 0. The buffer constructor
            // does not clamp, so only values built on the sending side pass through this.
            this.ascensions = Math.max(0, ascensions);
        }
        public SyncTitlePacket(FriendlyByteBuf buf) {
            // Reads in the order toBytes writes: title, ascended, then ascensions.
            this.title = buf.m_130277_();
            this.ascended = buf.readBoolean();
            this.ascensions = buf.m_130242_();
        }
        public void toBytes(FriendlyByteBuf buf) {
            buf.m_130070_(title);
            buf.writeBoolean(ascended);
            buf.m_130130_(ascensions);
        }
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientMagicUI.setPlayerTitle(title, ascended, ascensions));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound list of known spell ids, sent as one int array and passed whole to
     * ClientMagicUI.setKnownSpells.
     */
    public static class SyncSpellsPacket {
        private final int[] spells;
        public SyncSpellsPacket(int[] spells) { this.spells = spells; }
        public SyncSpellsPacket(FriendlyByteBuf buf) { this.spells = buf.m_130100_(); }
        public void toBytes(FriendlyByteBuf buf) { buf.m_130089_(spells); }
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientMagicUI.setKnownSpells(spells));
            context.setPacketHandled(true);
        }
    }

    /**
     * Cooldown for one spell, with both values as fixed four-byte ints (eight bytes per packet),
     * passed to ClientMagicData.setCooldown.
     */
    public static class SyncCooldownPacket {
        private final int spellId;
        private final int cooldownTicks;
        public SyncCooldownPacket(int spellId, int cooldownTicks) {
            this.spellId = spellId; this.cooldownTicks = cooldownTicks;
        }
        public SyncCooldownPacket(FriendlyByteBuf buf) {
            this.spellId = buf.readInt(); this.cooldownTicks = buf.readInt();
        }
        public void toBytes(FriendlyByteBuf buf) {
            buf.writeInt(spellId); buf.writeInt(cooldownTicks);
        }
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientMagicData.setCooldown(spellId, cooldownTicks));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client spell loadout together with the grimoireUnlocked and announceUnlock flags.
     * All three values are handed together to ClientMagicUI.setSpellLoadout.
     */
    public static class SyncSpellLoadoutPacket {
        private final int[] loadout;
        private final boolean grimoireUnlocked;
        private final boolean announceUnlock;

        public SyncSpellLoadoutPacket(int[] loadout, boolean grimoireUnlocked, boolean announceUnlock) {
            // A null loadout is replaced by an empty array so toBytes has an array to write; it
            // encodes and decodes as a zero-length array.
            this.loadout = loadout == null ? new int[0] : loadout;
            this.grimoireUnlocked = grimoireUnlocked;
            this.announceUnlock = announceUnlock;
        }

        public SyncSpellLoadoutPacket(FriendlyByteBuf buf) {
            this.loadout = buf.m_130100_();
            this.grimoireUnlocked = buf.readBoolean();
            this.announceUnlock = buf.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buf) {
            buf.m_130089_(loadout);
            buf.writeBoolean(grimoireUnlocked);
            buf.writeBoolean(announceUnlock);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientMagicUI.setSpellLoadout(loadout, grimoireUnlocked, announceUnlock));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server loadout change. The decoded array goes to GrimoireManager.updateLoadout for
     * the sending player, and no check on its contents happens in this class.
     */
    public static class UpdateSpellLoadoutPacket {
        private final int[] loadout;

        public UpdateSpellLoadoutPacket(int[] loadout) {
            this.loadout = loadout == null ? new int[0] : loadout;
        }

        public UpdateSpellLoadoutPacket(FriendlyByteBuf buf) {
            this.loadout = buf.m_130100_();
        }

        public void toBytes(FriendlyByteBuf buf) {
            buf.m_130089_(loadout);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            // The update runs on the server main thread through enqueueWork and is skipped when
            // there is no sending player.
            context.enqueueWork(() -> {
                if (player != null) {
                    GrimoireManager.updateLoadout(player, loadout);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound list of text components, sent as a count followed by each component in list
     * order.
     */
    public static class SyncTimersPacket {
        private final List<Component> timers;

        public SyncTimersPacket(List<Component> timers) {
            // List.copyOf makes an unmodifiable snapshot, so later edits to the caller's list do
            // not change what is sent. It throws NullPointerException if the list or any element
            // is null.
            this.timers = List.copyOf(timers);
        }

        public SyncTimersPacket(FriendlyByteBuf buffer) {
            // The count written by toBytes sizes the list, then exactly that many components are
            // read. An empty list encodes as a count of 0 and decodes to an empty list.
            int size = buffer.m_130242_();
            List<Component> values = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                values.add(buffer.m_130238_());
            }
            this.timers = values;
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(timers.size());
            for (Component timer : timers) {
                buffer.m_130083_(timer);
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // ClientMagicData.setActiveTimers receives the decoded list on the client main thread.
            context.enqueueWork(() -> ClientMagicData.setActiveTimers(timers));
            context.setPacketHandled(true);
        }
    }

    /**
     * One sphere's render state as sent to clients. toBytes writes the components in declaration
     * order and the decoder builds the record in that same order, so a new component must be added
     * to both at the same position. Each entry carries six doubles, four floats and five booleans,
     * 48 + 16 + 5 = 69 bytes, plus renderId and ownerEntityId.
     */
    public record SphereSnapshot(int renderId, double x, double y, double z, double ringX, double ringY,
                                 double ringZ, float radius, boolean echo, boolean charging,
                                 float directionX, float directionY, float directionZ,
                                 boolean persistentRing, boolean burst, int ownerEntityId, boolean echoPair) {}

    public static class SyncAnnihilationSpheresPacket {
        /**
         * Caps how many spheres one packet carries; both toBytes and the decoder apply it.
         */
        private static final int MAX_SPHERES = 128;

        private final List<SphereSnapshot> spheres;

        public SyncAnnihilationSpheresPacket(List<SphereSnapshot> spheres) {
            // Copies the list so the packet keeps the snapshot passed in, even if the caller keeps
            // changing its own list.
            this.spheres = List.copyOf(spheres);
        }

        public SyncAnnihilationSpheresPacket(FriendlyByteBuf buffer) {
            // Clamping bounds both the ArrayList capacity and the read loop to 128, whatever count
            // arrives.
            int size = Math.min(buffer.m_130242_(), MAX_SPHERES);
            List<SphereSnapshot> values = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                // Java evaluates these arguments left to right, which is what lets them be read
                // inline in the write order: renderId, position, ring position, radius, echo,
                // charging, direction, persistentRing, burst, ownerEntityId, echoPair.
                values.add(new SphereSnapshot(
                        buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(),
                        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean()));
            }
            this.spheres = values;
        }

        public void toBytes(FriendlyByteBuf buffer) {
            // Only the first MAX_SPHERES entries are written. A list of 200 sends a count of 128
            // and spheres 0 to 127, and the rest are left out of this packet.
            int size = Math.min(spheres.size(), MAX_SPHERES);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                SphereSnapshot sphere = spheres.get(index);
                buffer.m_130130_(sphere.renderId());
                buffer.writeDouble(sphere.x());
                buffer.writeDouble(sphere.y());
                buffer.writeDouble(sphere.z());
                buffer.writeDouble(sphere.ringX());
                buffer.writeDouble(sphere.ringY());
                buffer.writeDouble(sphere.ringZ());
                buffer.writeFloat(sphere.radius());
                buffer.writeBoolean(sphere.echo());
                buffer.writeBoolean(sphere.charging());
                buffer.writeFloat(sphere.directionX());
                buffer.writeFloat(sphere.directionY());
                buffer.writeFloat(sphere.directionZ());
                buffer.writeBoolean(sphere.persistentRing());
                buffer.writeBoolean(sphere.burst());
                buffer.m_130130_(sphere.ownerEntityId());
                buffer.writeBoolean(sphere.echoPair());
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The whole decoded list goes to AnnihilationSphereRenderer.acceptSnapshots in one
            // call on the client main thread.
            context.enqueueWork(() -> AnnihilationSphereRenderer.acceptSnapshots(spheres));
            context.setPacketHandled(true);
        }
    }

    /**
     * Links an owner entity id and a target entity id with an active flag, forwarded to
     * VampiricTouchRenderer.accept.
     */
    public static class SyncVampiricTouchPacket {
        private final int ownerEntityId;
        private final int targetEntityId;
        private final boolean active;

        public SyncVampiricTouchPacket(int ownerEntityId, int targetEntityId, boolean active) {
            this.ownerEntityId = ownerEntityId;
            this.targetEntityId = targetEntityId;
            this.active = active;
        }

        public SyncVampiricTouchPacket(FriendlyByteBuf buffer) {
            this.ownerEntityId = buffer.m_130242_();
            // The target id pairs readInt with writeInt in toBytes, while the owner id pairs
            // m_130242_ with m_130130_. Each field's read and write methods must stay matched, or
            // every byte after it is misread.
            this.targetEntityId = buffer.readInt();
            this.active = buffer.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(ownerEntityId);
            buffer.writeInt(targetEntityId);
            buffer.writeBoolean(active);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> VampiricTouchRenderer.accept(ownerEntityId, targetEntityId, active));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries an entity id and a long seed; the seed reaches VeilOrbRenderer.spawn unchanged, so
     * every receiving client gets the same value.
     */
    public static class SyncVeilBurstPacket {
        private final int entityId;
        private final long seed;

        public SyncVeilBurstPacket(int entityId, long seed) {
            this.entityId = entityId;
            this.seed = seed;
        }

        public SyncVeilBurstPacket(FriendlyByteBuf buffer) {
            this.entityId = buffer.m_130242_();
            // Fixed eight-byte long read after the entity id, mirroring toBytes.
            this.seed = buffer.readLong();
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(entityId);
            buffer.writeLong(seed);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> VeilOrbRenderer.spawn(entityId, seed));
            context.setPacketHandled(true);
        }
    }

    /**
     * Per-entity awakening visual state: timer and level plus a finished flag, forwarded as-is to
     * AwakeningVisualRenderer.accept.
     */
    public static class SyncAwakeningVisualPacket {
        private final int entityId;
        private final int timer;
        private final int level;
        private final boolean finished;

        public SyncAwakeningVisualPacket(int entityId, int timer, int level, boolean finished) {
            this.entityId = entityId;
            this.timer = timer;
            this.level = level;
            this.finished = finished;
        }

        public SyncAwakeningVisualPacket(FriendlyByteBuf buffer) {
            // The three int fields are read in the order entityId, timer, level, the same order
            // toBytes writes them.
            this.entityId = buffer.m_130242_();
            this.timer = buffer.m_130242_();
            this.level = buffer.m_130242_();
            this.finished = buffer.readBoolean();
        }

        public void toBytes(FriendlyByteBuf buffer) {
            buffer.m_130130_(entityId);
            buffer.m_130130_(timer);
            buffer.m_130130_(level);
            buffer.writeBoolean(finished);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> AwakeningVisualRenderer.accept(entityId, timer, level, finished));
            context.setPacketHandled(true);
        }
    }

    /**
     * One domain's render state. After renderId each entry takes three doubles, a float and a
     * long, 24 + 4 + 8 = 36 bytes.
     */
    public record DomainSnapshot(int renderId, double x, double y, double z, float radius, long seed) {}

    public static class SyncDomainVisualsPacket {
        /**
         * Caps domains per packet at 32, applied on both write and read.
         */
        private static final int MAX_DOMAINS = 32;
        private final List<DomainSnapshot> domains;

        public SyncDomainVisualsPacket(List<DomainSnapshot> domains) {
            this.domains = List.copyOf(domains);
        }

        public SyncDomainVisualsPacket(FriendlyByteBuf buffer) {
            int size = Math.min(buffer.m_130242_(), MAX_DOMAINS);
            List<DomainSnapshot> values = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                // Arguments are evaluated left to right, so this call reads renderId, x, y, z,
                // radius and seed in the order toBytes writes them.
                values.add(new DomainSnapshot(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readFloat(), buffer.readLong()));
            }
            this.domains = values;
        }

        public void toBytes(FriendlyByteBuf buffer) {
            // A list of 40 domains writes a count of 32 and entries 0 to 31.
            int size = Math.min(domains.size(), MAX_DOMAINS);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                DomainSnapshot domain = domains.get(index);
                buffer.m_130130_(domain.renderId());
                buffer.writeDouble(domain.x());
                buffer.writeDouble(domain.y());
                buffer.writeDouble(domain.z());
                buffer.writeFloat(domain.radius());
                buffer.writeLong(domain.seed());
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // DomainVisualRenderer.acceptSnapshots receives the full decoded list on the client
            // main thread.
            context.enqueueWork(() -> DomainVisualRenderer.acceptSnapshots(domains));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client request for the current title chances. It has no payload, so the message id alone is
     * the request.
     */
    public static class RequestTitleConfigPacket {
        public RequestTitleConfigPacket() {}
        public RequestTitleConfigPacket(FriendlyByteBuf buffer) {}
        public void toBytes(FriendlyByteBuf buffer) {}

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            context.enqueueWork(() -> {
                // Replies only to the sender, and only when it is non-null and passes
                // sender.m_20310_(2). Otherwise the request is dropped, and the client receives no
                // SyncTitleConfigPacket.
                if (sender != null && sender.m_20310_(2)) {
                    INSTANCE.send(PacketDistributor.PLAYER.with(() -> sender),
                            new SyncTitleConfigPacket(TitleChanceConfig.getChances()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server edit of the title chance table. If accepted, the server stores the values
     * and broadcasts the stored table to all connected clients.
     */
    public static class SaveTitleConfigPacket {
        private static final int MAX_VALUES = 32;
        private final double[] chances;

        public SaveTitleConfigPacket(double[] chances) {
            // clone keeps later edits to the caller's array out of the packet; a null array
            // becomes an empty one.
            this.chances = chances == null ? new double[0] : chances.clone();
        }

        public SaveTitleConfigPacket(FriendlyByteBuf buffer) {
            // At most 32 doubles are read even if a larger count arrives, matching the cap in
            // toBytes.
            int size = Math.min(buffer.m_130242_(), MAX_VALUES);
            this.chances = new double[size];
            for (int index = 0; index < size; index++) {
                chances[index] = buffer.readDouble();
            }
        }

        public void toBytes(FriendlyByteBuf buffer) {
            int size = Math.min(chances.length, MAX_VALUES);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                buffer.writeDouble(chances[index]);
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            context.enqueueWork(() -> {
                // Three conditions drop the save with no reply: no sender, the m_20310_(2) check
                // failing, or a length other than TitleChanceConfig.TIERS.size(). With five tiers,
                // for example, a four-value array is ignored.
                if (sender == null || !sender.m_20310_(2) || chances.length != TitleChanceConfig.TIERS.size()) {
                    return;
                }

                // The broadcast reads getChances back after setChances, so clients receive what
                // the config now holds rather than the raw request. ALL sends it to every player,
                // not only the editor.
                TitleChanceConfig.setChances(chances);
                INSTANCE.send(PacketDistributor.ALL.noArg(),
                        new SyncTitleConfigPacket(TitleChanceConfig.getChances()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound title chance table, with the same count-then-doubles layout and 32-value cap as
     * SaveTitleConfigPacket. RequestTitleConfigPacket sends it to one player, and a successful
     * SaveTitleConfigPacket sends it to all players.
     */
    public static class SyncTitleConfigPacket {
        private static final int MAX_VALUES = 32;
        private final double[] chances;

        public SyncTitleConfigPacket(double[] chances) {
            this.chances = chances == null ? new double[0] : chances.clone();
        }

        public SyncTitleConfigPacket(FriendlyByteBuf buffer) {
            int size = Math.min(buffer.m_130242_(), MAX_VALUES);
            this.chances = new double[size];
            for (int index = 0; index < size; index++) {
                chances[index] = buffer.readDouble();
            }
        }

        public void toBytes(FriendlyByteBuf buffer) {
            int size = Math.min(chances.length, MAX_VALUES);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                buffer.writeDouble(chances[index]);
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // ClientConfigState.acceptTitleChances receives the decoded array on the client main
            // thread.
            context.enqueueWork(() -> ClientConfigState.acceptTitleChances(chances));
            context.setPacketHandled(true);
        }
    }

    /**
     * Payload-free request for the mana-per-level table, answered the same way as
     * RequestTitleConfigPacket.
     */
    public static class RequestManaConfigPacket {
        public RequestManaConfigPacket() {}
        public RequestManaConfigPacket(FriendlyByteBuf buffer) {}
        public void toBytes(FriendlyByteBuf buffer) {}

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            context.enqueueWork(() -> {
                // Only a non-null sender passing m_20310_(2) gets a SyncManaConfigPacket back; any
                // other request is ignored.
                if (sender != null && sender.m_20310_(2)) {
                    INSTANCE.send(PacketDistributor.PLAYER.with(() -> sender),
                            new SyncManaConfigPacket(ManaProgressionConfig.getManaPerLevel()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server edit of the mana-per-level table, with at most 16 values, encoded as a
     * count and then each value with m_130130_.
     */
    public static class SaveManaConfigPacket {
        private static final int MAX_VALUES = 16;
        private final int[] values;

        public SaveManaConfigPacket(int[] values) {
            this.values = values == null ? new int[0] : values.clone();
        }

        public SaveManaConfigPacket(FriendlyByteBuf buffer) {
            int size = Math.min(buffer.m_130242_(), MAX_VALUES);
            this.values = new int[size];
            for (int index = 0; index < size; index++) {
                values[index] = buffer.m_130242_();
            }
        }

        public void toBytes(FriendlyByteBuf buffer) {
            int size = Math.min(values.length, MAX_VALUES);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                // Negative values are written as 0, so an array of 10, -2, 30 goes out as 10, 0,
                // 30. The decoder stores the values as they arrive.
                buffer.m_130130_(Math.max(0, values[index]));
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            context.enqueueWork(() -> {
                // The save is ignored unless the sender exists, passes m_20310_(2), and sends
                // exactly ManaProgressionConfig.BRACKETS.size() values.
                if (sender == null || !sender.m_20310_(2)
                        || values.length != ManaProgressionConfig.BRACKETS.size()) {
                    return;
                }

                // oldRates is taken before setManaPerLevel and newRates after it, so
                // applyManaProgressionChange receives the table from both sides of the change.
                // Reading both after the set would lose the old values. The same newRates array is
                // both applied and broadcast.
                int[] oldRates = ManaProgressionConfig.getManaPerLevel();
                ManaProgressionConfig.setManaPerLevel(values);
                int[] newRates = ManaProgressionConfig.getManaPerLevel();
                MagicUtil.applyManaProgressionChange(sender.m_20194_(), oldRates, newRates);
                // ALL delivers the stored rates to every connected client's ClientConfigState, not
                // only the editor's.
                INSTANCE.send(PacketDistributor.ALL.noArg(), new SyncManaConfigPacket(newRates));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound mana-per-level table with the same layout and 16-value cap as
     * SaveManaConfigPacket; its toBytes writes the values without clamping negatives.
     */
    public static class SyncManaConfigPacket {
        private static final int MAX_VALUES = 16;
        private final int[] values;

        public SyncManaConfigPacket(int[] values) {
            this.values = values == null ? new int[0] : values.clone();
        }

        public SyncManaConfigPacket(FriendlyByteBuf buffer) {
            int size = Math.min(buffer.m_130242_(), MAX_VALUES);
            this.values = new int[size];
            for (int index = 0; index < size; index++) {
                values[index] = buffer.m_130242_();
            }
        }

        public void toBytes(FriendlyByteBuf buffer) {
            int size = Math.min(values.length, MAX_VALUES);
            buffer.m_130130_(size);
            for (int index = 0; index < size; index++) {
                buffer.m_130130_(values[index]);
            }
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // ClientConfigState.acceptManaPerLevel receives the decoded array on the client main
            // thread.
            context.enqueueWork(() -> ClientConfigState.acceptManaPerLevel(values));
            context.setPacketHandled(true);
        }
    }
}
