// Stand-in host launcher: the single-player game (server, player, client) and its console verbs.
package standin.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.server.ServerLifecycleHooks;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.item.guide.ContentsPage;
import stepsword.mahoutsukai.item.guide.GuidebookInstance;
import stepsword.mahoutsukai.item.guide.Page;
import stepsword.mahoutsukai.util.Utils;

/**
 * One world, one player, both sides in this process. {@link #run(String)} runs a console line and returns
 * everything the game showed meanwhile (chat, action bar, sounds, particles, HUD and screen text).
 */
public final class Game {
    private final MinecraftServer server;
    private final Minecraft mc;
    private final StringBuilder out = new StringBuilder();
    private ServerPlayer player;
    private int shownSeen;
    /** Vertices per render type that the world renderers drew in the last frame. */
    private final Map<String, Integer> lastFrame = new LinkedHashMap<>();

    Game(MinecraftServer server, Minecraft mc) {
        this.server = server;
        this.mc = mc;
        Level.effectSink = this::print;
        ServerLifecycleHooks.setCurrentServer(server);
        post(new ServerAboutToStartEvent(server));
        post(new RegisterCommandsEvent(server.m_129892_().dispatcher()));
        MTConfig.bakeConfigServer();
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));
        login();
        SimpleChannel.deliverToServer();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return mc;
    }

    public LocalPlayer localPlayer() {
        return mc.f_91074_;
    }

    // ---- start and stop -------------------------------------------------------------------

    private void login() {
        ServerLevel overworld = server.m_129783_();
        player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()), "Dev"));
        player.m_6034_(0.5D, player.m_20186_(), 0.5D);
        server.m_6846_().m_11314_().add(player);
        overworld.m_8834_(player);
        // The client gets the login packet before the server's login handlers send their sync packets.
        ClientLevel level = new ClientLevel(overworld);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, player);
        post(new ClientPlayerNetworkEvent.LoggingIn(mc.f_91074_));
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs out and stops the server (end of input); returns what was shown. */
    public String stop() {
        post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        post(new ServerStoppingEvent(server));
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        return takeOutput();
    }

    /** The client follows the server player into another level, or to a new player after a respawn. */
    private void syncClient() {
        LocalPlayer local = mc.f_91074_;
        if (local.serverPlayer() != player) {
            mc.f_91073_ = new ClientLevel(player.m_9236_());
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, player);
        } else if (mc.f_91073_.source() != player.m_9236_()) {
            mc.f_91073_ = new ClientLevel(player.m_9236_());
            local.standinSetLevel(mc.f_91073_);
        }
        mc.f_91074_.syncFromServer();
    }

    // ---- output ---------------------------------------------------------------------------

    private void print(String line) {
        flushClientMessages();
        out.append(plain(line)).append('\n');
    }

    /** Lines the client showed by itself (e.g. LocalPlayer action-bar messages). */
    private void flushClientMessages() {
        List<Minecraft.ShownMessage> shown = mc.shownMessages;
        while (shownSeen < shown.size()) {
            Minecraft.ShownMessage m = shown.get(shownSeen++);
            out.append(m.actionBar() ? "[actionbar] " : "[chat] ").append(plain(m.message().getString())).append('\n');
        }
    }

    /** Everything shown since the last call. */
    public String takeOutput() {
        flushClientMessages();
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** Text without its formatting codes (section sign and one character). */
    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    // ---- console --------------------------------------------------------------------------

    /** Runs one console line and returns what the game showed. */
    public String run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return takeOutput();
        }
        String[] a = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
            } else {
                verb(a, line);
            }
        } catch (RuntimeException e) {
            print("[error] " + e);
            e.printStackTrace();
        }
        SimpleChannel.deliverToServer();
        return takeOutput();
    }

    private void verb(String[] a, String line) {
        switch (a[0]) {
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "key" -> {
                KeyMapping key = key(a[1]);
                mc.keyEvent(key, true);
                tick(1);
                mc.keyEvent(key, false);
                tick(1);
            }
            case "hold" -> {
                mc.keyEvent(key(a[1]), true);
                tick(1);
            }
            case "release" -> {
                mc.keyEvent(key(a[1]), false);
                tick(1);
            }
            case "hud" -> {
                for (GuiGraphics.Drawn d : mc.renderHud(0.0F).drawn()) {
                    print("[hud] " + (d.kind().equals("item") ? "item " : "") + plain(d.text()) + " @" + d.x() + "," + d.y());
                }
            }
            case "screen" -> screen();
            case "click" -> click(a);
            case "type" -> type(line.substring(line.indexOf(' ') + 1));
            case "drag" -> drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                Integer.parseInt(a[4]));
            case "close" -> {
                if (mc.f_91080_ != null) {
                    mc.f_91080_.m_7379_();
                }
            }
            case "mods" -> {
                ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                    .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElse(null);
                if (factory == null) {
                    print("[mods] no config screen registered");
                } else {
                    mc.m_91152_(factory.screenFunction().apply(mc, mc.f_91080_));
                }
            }
            case "status" -> status();
            case "use" -> use(a);
            case "useon" -> useOn(BlockPos.m_274561_(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                Double.parseDouble(a[3])));
            case "drop" -> drop(a.length > 1 && a[1].equals("all"));
            case "select" -> player.m_150109_().f_35977_ = Integer.parseInt(a[1]);
            case "offhand" -> {
                ItemStack main = player.m_21205_();
                player.m_21008_(InteractionHand.MAIN_HAND, player.m_21206_());
                player.m_21008_(InteractionHand.OFF_HAND, main);
            }
            case "sneak" -> {
                boolean on = a.length < 2 || a[1].equals("on");
                player.m_20260_(on);
                mc.f_91066_.f_92090_.setDown(on);
            }
            case "look" -> {
                player.m_146922_(Float.parseFloat(a[1]));
                player.m_146926_(Float.parseFloat(a[2]));
                syncClient();
            }
            case "respawn" -> respawn(a.length > 1 && a[1].equals("end"));
            case "creative" -> {
                ForgeRegistry<CreativeModeTab> tabs = RegistryManager.ACTIVE.getRegistry(Registries.f_279569_);
                for (ResourceLocation id : tabs.getKeys()) {
                    CreativeModeTab tab = tabs.getValue(id);
                    print("[creative] " + id + " \"" + tab.m_40786_().getString() + "\"");
                    for (ItemStack stack : tab.m_260957_()) {
                        print("[creative]   " + stack.m_41786_().getString() + " (" + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + ")");
                    }
                }
            }
            case "attack" -> {
                LivingEntity target = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4.0D),
                    e -> e != player && e.m_6084_()).stream()
                    .min(java.util.Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
                if (target == null) {
                    print("[error] nothing to attack");
                } else {
                    player.m_5706_(target);
                }
            }
            case "join" -> join(a[1]);
            case "frame" -> {
                for (Map.Entry<String, Integer> e : lastFrame.entrySet()) {
                    print("[frame] " + e.getKey() + " " + e.getValue() + " vertices");
                }
                if (lastFrame.isEmpty()) {
                    print("[frame] nothing drawn");
                }
            }
            case "item" -> heldItem();
            case "guide" -> guide(a.length > 1 ? Integer.parseInt(a[1]) : -1);
            default -> print("[error] unknown verb: " + a[0]);
        }
    }

    private KeyMapping key(String name) {
        KeyMapping key = mc.f_91066_.findKey(name.contains(".") ? name : "key.mahouisekai." + name);
        if (key == null) {
            key = mc.f_91066_.findKey(name);
        }
        if (key == null) {
            throw new IllegalArgumentException("no key " + name);
        }
        return key;
    }

    // ---- ticks ----------------------------------------------------------------------------

    /** n game ticks: the server (levels, entities, players), then the client tick and one drawn frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.runTasksFromOtherThreads();
            SimpleChannel.deliverToServer();
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ServerLevel level : server.m_129785_()) {
                post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
                level.m_8793_(() -> true);
                for (Entity entity : level.m_8583_()) {
                    if (!entity.m_213877_() && entity.m_9236_() == level) {
                        entity.m_8119_();
                    }
                }
                post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            }
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            syncClient();
            mc.runTick();
            Map<String, Integer> before = new HashMap<>(mc.m_91269_().m_110104_().drawnVertices());
            mc.renderLevel(1.0F);
            lastFrame.clear();
            mc.m_91269_().m_110104_().drawnVertices().forEach((type, count) -> {
                if (count > before.getOrDefault(type, 0)) {
                    lastFrame.put(type, count - before.getOrDefault(type, 0));
                }
            });
        }
    }

    // ---- commands -------------------------------------------------------------------------

    private CommandSourceStack source() {
        return new CommandSourceStack(server, player, player.standinPermissionLevel,
            (message, error) -> player.m_213846_(message));
    }

    private void feedback(String text) {
        player.m_213846_(Component.m_237113_(text));
    }

    private void command(String cmd) {
        // An item's or entity's NBT ({...}) is taken out before the words are split.
        int brace = cmd.indexOf('{');
        int end = cmd.lastIndexOf('}') + 1;
        CompoundTag nbt = brace < 0 || end < brace ? null : Snbt.parse(cmd.substring(brace, end));
        String[] a = (nbt == null ? cmd : cmd.substring(0, brace) + " " + cmd.substring(end)).trim().split("\\s+");
        switch (a[0]) {
            case "give" -> give(a, nbt);
            case "summon" -> summon(a, nbt);
            case "item" -> itemReplace(a, nbt);
            case "enchant" -> enchant(a);
            case "tp", "teleport" -> {
                // The target word is never read here: the console's own player is always the one
                // moved, whereas vanilla /tp moves whichever entities its target selects.
                double[] p = coords(a, a.length >= 5 ? 2 : 1);
                player.m_6021_(p[0], p[1], p[2]);
                feedback(String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f", name(), p[0], p[1], p[2]));
            }
            case "xp", "experience" -> xp(a);
            case "time" -> time(a);
            case "advancement" -> advancement(a);
            case "gamemode" -> {
                GameType mode = GameType.m_46402_(a[1], null);
                if (mode == null) {
                    feedback("Unknown game mode: " + a[1]);
                } else {
                    // Any target after the mode is ignored, so only the console's own player
                    // changes mode; vanilla /gamemode applies the mode to the players it names.
                    player.m_143403_(mode);
                    feedback("Set own game mode to " + a[1] + " mode");
                }
            }
            case "effect" -> effect(a);
            case "kill" -> kill(a);
            case "setblock" -> {
                double[] p = coords(a, 1);
                // Only the block and its state are read. A trailing destroy, keep or replace word
                // is ignored, so the block is always placed; vanilla's keep places it only where
                // there is air.
                String[] blockAndState = a[4].split("[\\[\\]]");
                Block block = ForgeRegistries.BLOCKS.getValue(id(blockAndState[0]));
                if (block == null) {
                    feedback("Unknown block type '" + blockAndState[0] + "'");
                } else {
                    BlockState state = block.m_49966_();
                    for (String property : blockAndState.length > 1 ? blockAndState[1].split(",") : new String[0]) {
                        String[] kv = property.split("=", 2);
                        Property<?> known = state.standinProperty(kv[0].trim());
                        if (known == null) {
                            feedback("Block " + blockAndState[0] + " does not have property '" + kv[0].trim() + "'");
                            return;
                        }
                        state = withValue(state, known, kv.length > 1 ? kv[1].trim() : "");
                        if (state == null) {
                            feedback("Block " + blockAndState[0] + " does not accept '" + kv[1].trim() + "' for "
                                + known.m_61708_() + " property");
                            return;
                        }
                    }
                    player.m_9236_().m_46597_(BlockPos.m_274561_(p[0], p[1], p[2]), state);
                    feedback(String.format(Locale.ROOT, "Changed the block at %d, %d, %d", (int) Math.floor(p[0]),
                        (int) Math.floor(p[1]), (int) Math.floor(p[2])));
                }
            }
            default -> server.m_129892_().run(source(), cmd);
        }
    }

    private String name() {
        return player.m_36316_().getName();
    }

    private static ResourceLocation id(String text) {
        return text.contains(":") ? new ResourceLocation(text) : new ResourceLocation("minecraft", text);
    }

    /** Three coordinates from a[from], each absolute or relative to the player (~, ~n). */
    private double[] coords(String[] a, int from) {
        if (a.length < from + 3) {
            return new double[] {player.m_20185_(), player.m_20186_(), player.m_20189_()};
        }
        double[] base = {player.m_20185_(), player.m_20186_(), player.m_20189_()};
        double[] p = new double[3];
        for (int i = 0; i < 3; i++) {
            String s = a[from + i];
            p[i] = s.startsWith("~") ? base[i] + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0.0D)
                : Double.parseDouble(s);
        }
        return p;
    }

    /** The state with the property set from its text, or null when the property has no such value. */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.m_6215_(text).map(value -> state.m_61124_(property, value)).orElse(null);
    }

    /** The entities a target names: @s, @p, @a, @e[type=...,sort=nearest,limit=...], or a player's name. */
    private List<Entity> targets(String target) {
        List<Entity> found = new ArrayList<>();
        if (target.startsWith("@e")) {
            Map<String, String> options = new HashMap<>();
            // Only type (an exact id, without "!"), sort=nearest and limit are applied. Other
            // options such as distance, name or tag are parsed and then ignored, where vanilla
            // would filter by them. @p here means the own player, not the player nearest the
            // source.
            for (String option : target.length() > 3 ? target.substring(3, target.length() - 1).split(",") : new String[0]) {
                String[] kv = option.split("=", 2);
                options.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
            }
            for (Entity e : ((ServerLevel) player.m_9236_()).m_8583_()) {
                if (!e.m_213877_() && (!options.containsKey("type")
                    || EntityType.m_20613_(e.m_6095_()).equals(id(options.get("type"))))) {
                    found.add(e);
                }
            }
            if ("nearest".equals(options.get("sort"))) {
                found.sort(java.util.Comparator.comparingDouble(e -> e.m_20280_(player)));
            }
            if (options.containsKey("limit")) {
                found = new ArrayList<>(found.subList(0, Math.min(found.size(), Integer.parseInt(options.get("limit")))));
            }
        } else {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (target.equals("@a") || (target.equals("@s") || target.equals("@p") ? p == player
                    : p.m_36316_().getName().equals(target))) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    /** /item replace entity <targets> <slot> with <item> [count] */
    private void itemReplace(String[] a, CompoundTag nbt) {
        // Only armor and weapon slots are known. Vanilla /item replace also takes slots such as
        // container.N and hotbar.N, which give "Unknown slot" here.
        EquipmentSlot slot = switch (a[4]) {
            case "armor.head" -> EquipmentSlot.HEAD;
            case "armor.chest" -> EquipmentSlot.CHEST;
            case "armor.legs" -> EquipmentSlot.LEGS;
            case "armor.feet" -> EquipmentSlot.FEET;
            case "weapon", "weapon.mainhand" -> EquipmentSlot.MAINHAND;
            case "weapon.offhand" -> EquipmentSlot.OFFHAND;
            default -> null;
        };
        Item item = ForgeRegistries.ITEMS.getValue(id(a[6]));
        if (slot == null || item == null) {
            feedback(slot == null ? "Unknown slot '" + a[4] + "'" : "Unknown item '" + a[6] + "'");
            return;
        }
        ItemStack stack = new ItemStack(item, a.length > 7 ? Integer.parseInt(a[7]) : 1, nbt);
        List<LivingEntity> living = new ArrayList<>();
        for (Entity e : targets(a[3])) {
            if (e instanceof LivingEntity l) {
                l.m_8061_(slot, stack.m_41777_());
                living.add(l);
            }
        }
        feedback(living.isEmpty() ? "No entity was found" : "Replaced a slot on " + (living.size() == 1
            ? living.get(0).m_5446_().getString() : living.size() + " entities") + " with " + stack.m_41786_().getString());
    }

    /** /enchant <targets> <enchantment> [level]: the held item gets the enchantment. */
    private void enchant(String[] a) {
        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(id(a[2]));
        int level = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        if (enchantment == null) {
            feedback("Unknown enchantment: " + a[2]);
        } else if (level > enchantment.m_6586_()) {
            feedback(level + " is higher than the maximum level of " + enchantment.m_6586_()
                + " supported by that enchantment");
        } else {
            for (Entity e : targets(a[1])) {
                ItemStack held = e instanceof LivingEntity l ? l.m_21205_() : ItemStack.f_41583_;
                if (held.m_41619_()) {
                    feedback(e.m_5446_().getString() + " is not holding any item");
                } else {
                    // Vanilla /enchant refuses an enchantment that the held item cannot take, or
                    // that conflicts with one it already has. Here it is applied with neither
                    // check.
                    held.m_41663_(enchantment, level);
                    feedback("Applied enchantment " + a[2] + " to " + e.m_5446_().getString() + "'s item");
                }
            }
        }
    }

    private void give(String[] a, CompoundTag nbt) {
        // The target word a[1] is ignored, and the result of adding to the inventory is unused.
        // Vanilla /give gives to each target and drops what does not fit as an item entity. Here
        // leftover items are not dropped, yet the feedback still reports the full count.
        Item item = ForgeRegistries.ITEMS.getValue(id(a[2]));
        if (item == null) {
            feedback("Unknown item '" + a[2] + "'");
            return;
        }
        int count = a.length > 3 ? Integer.parseInt(a[3]) : 1;
        ItemStack stack = new ItemStack(item, count, nbt);
        String shown = stack.m_41786_().getString();
        player.m_150109_().m_36054_(stack);
        feedback("Gave " + count + " [" + shown + "] to " + name());
    }

    private void summon(String[] a, CompoundTag nbt) {
        Optional<EntityType<?>> type = EntityType.m_20632_(id(a[1]).toString());
        Entity entity = type.isPresent() ? type.get().m_20615_(player.m_9236_()) : null;
        if (entity == null) {
            feedback("Unable to summon entity " + a[1]);
            return;
        }
        if (nbt != null) {
            entity.m_20258_(nbt);
        }
        double[] p = coords(a, 2);
        entity.m_6034_(p[0], p[1], p[2]);
        player.m_9236_().m_7967_(entity);
        feedback("Summoned new " + entity.m_7755_().getString());
    }

    private void xp(String[] a) {
        // The amount is a[2] when that word is numeric ("xp Dev 5"), else a[3] ("xp add Dev 5
        // levels"). The target is ignored and the amount is always added. Vanilla applies it to
        // the targets, and vanilla "xp set" replaces the value instead of adding.
        int at = a.length > 2 && a[2].matches("-?\\d+") ? 2 : 3;
        int amount = Integer.parseInt(a[at]);
        boolean levels = a.length > at + 1 && a[at + 1].startsWith("level");
        if (levels) {
            player.m_6749_(amount);
        } else {
            player.m_6756_(amount);
        }
        feedback("Gave " + amount + " experience " + (levels ? "levels" : "points") + " to " + name());
    }

    private void time(String[] a) {
        long value = switch (a.length > 2 ? a[2] : "") {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            default -> Long.parseLong(a[2]);
        };
        for (ServerLevel level : server.m_129785_()) {
            level.m_8615_(a[1].equals("add") ? level.m_46468_() + value : value);
        }
        feedback("Set the time to " + server.m_129783_().m_46468_());
    }

    private void advancement(String[] a) {
        // Only the last word is used as the advancement, and the mode word is never read. Every
        // criterion of that single advancement is changed. Vanilla's everything, from, through and
        // until modes also reach other advancements.
        String id = a[a.length - 1];
        Advancement adv = server.m_129889_().m_136041_(id(id));
        if (adv == null) {
            feedback("No advancement was found by the name '" + id + "'");
            return;
        }
        boolean grant = a[1].equals("grant");
        for (String criterion : adv.criteria()) {
            if (grant) {
                player.m_8960_().m_135988_(adv, criterion);
            } else {
                player.m_8960_().revoke(adv, criterion);
            }
        }
        feedback((grant ? "Granted the advancement " : "Revoked the advancement ") + id + (grant ? " to " : " from ")
            + name());
    }

    private void effect(String[] a) {
        // "clear" removes every effect from the own player, whatever target or effect follows.
        // Vanilla /effect clear with an effect named removes only that one, and from the selected
        // targets.
        if (a[1].equals("clear")) {
            player.m_21219_();
            feedback("Removed every effect from " + name());
            return;
        }
        // The target word a[2] is ignored, so the effect always goes to the own player rather than
        // the selected targets. Its duration is in seconds, with 30 as the default (20 ticks each,
        // e.g. 30 → 600 ticks).
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id(a[3]));
        if (effect == null) {
            feedback("Unknown effect: " + a[3]);
            return;
        }
        int seconds = a.length > 4 ? Integer.parseInt(a[4]) : 30;
        int amplifier = a.length > 5 ? Integer.parseInt(a[5]) : 0;
        player.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier));
        feedback("Applied effect " + a[3] + " to " + name());
    }

    private void kill(String[] a) {
        List<Entity> targets = new ArrayList<>();
        // "@e" here leaves players out, and any other argument (a name, @a, @p) kills only the own
        // player. In vanilla, @e selects players too, and /kill with a name kills that player.
        if (a.length > 1 && a[1].startsWith("@e")) {
            for (Entity e : ((ServerLevel) player.m_9236_()).m_8583_()) {
                if (!(e instanceof Player)) {
                    targets.add(e);
                }
            }
        } else {
            targets.add(player);
        }
        for (Entity e : targets) {
            if (e instanceof LivingEntity living) {
                living.m_6469_(new DamageSource("genericKill"), Float.MAX_VALUE);
            } else {
                e.m_6074_();
            }
        }
        feedback("Killed " + targets.size() + " entities");
    }

    /** A second player (server side only, as another client's player) joins beside the first; each sees the other. */
    private void join(String name) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        ServerPlayer other = new ServerPlayer(server, level, new GameProfile(
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        other.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
        server.m_6846_().m_11314_().add(other);
        level.m_8834_(other);
        post(new PlayerEvent.PlayerLoggedInEvent(other));
        post(new PlayerEvent.StartTracking(player, other));
        post(new PlayerEvent.StartTracking(other, player));
        print("[join] " + name + " #" + other.m_19879_());
    }

    /**
     * After death, or ("respawn end", alive) on leaving the End through its exit portal: a new server player as the
     * game makes one (Clone, then PlayerRespawnEvent).
     */
    private void respawn(boolean leftEnd) {
        ServerPlayer old = player;
        if (old.m_6084_() != leftEnd) {
            print(leftEnd ? "[error] the player is dead" : "[error] the player is alive");
            return;
        }
        ServerLevel overworld = server.m_129783_();
        if (!old.m_213877_()) {
            old.m_142687_(leftEnd ? Entity.RemovalReason.CHANGED_DIMENSION : Entity.RemovalReason.KILLED);
        }
        player = new ServerPlayer(server, overworld, old.m_36316_());
        player.m_6034_(0.5D, player.m_20186_(), 0.5D);
        // As the game's restoreFrom: the game mode and Forge's PlayerPersisted data are kept (no other persistent
        // data); leaving the End also keeps the inventory and experience.
        player.m_143403_(old.f_8941_.m_9290_());
        if (old.getPersistentData().m_128441_("PlayerPersisted")) {
            player.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128423_("PlayerPersisted"));
        }
        if (leftEnd) {
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
                player.m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot));
            }
            player.f_36078_ = old.f_36078_;
            player.f_36079_ = old.f_36079_;
            player.f_36080_ = old.f_36080_;
        }
        post(new PlayerEvent.Clone(player, old, !leftEnd));
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        players.set(players.indexOf(old), player);
        overworld.m_8834_(player);
        post(new PlayerEvent.PlayerRespawnEvent(player, leftEnd));
        syncClient();
    }

    // ---- item use -------------------------------------------------------------------------

    /** Right click with the main hand item as the game does it; "use release" and "use hold n" too. */
    private void use(String[] a) {
        if (a.length > 1 && a[1].equals("release")) {
            player.m_21253_();
            tick(1);
            return;
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.m_21120_(hand);
        if (!post(new PlayerInteractEvent.RightClickItem(player, hand)) && !stack.m_41619_()) {
            InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_9236_(), player, hand);
            if (result.m_19095_() != stack) {
                player.m_21008_(hand, result.m_19095_());
            }
            print("[use] " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " -> " + result.m_19089_());
        }
        if (a.length > 2 && a[1].equals("hold")) {
            tick(Integer.parseInt(a[2]));
            player.m_21253_();
        }
        tick(1);
    }

    /** Right click on a block: Forge's RightClickBlock, then (not cancelled) the block's own use. */
    private void useOn(BlockPos pos) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        Level level = player.m_9236_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        BlockState state = level.m_8055_(pos);
        // The block's id and its properties ("minecraft:wheat[age=0]").
        String block = ForgeRegistries.BLOCKS.getKey(state.m_60734_()) + String.valueOf(state).replaceFirst("^[^\\[]*", "");
        if (post(event)) {
            print("[use] " + block + " -> " + event.getCancellationResult() + " (cancelled)");
        } else {
            print("[use] " + block + " -> " + state.m_60734_().m_6227_(state, level, pos, player, hand, hit));
        }
        tick(1);
    }

    /** The drop key (Q): throws one (or all) of the main hand item where the player looks. */
    private void drop(boolean all) {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            return;
        }
        ItemStack thrown = held.m_41620_(all ? held.m_41613_() : 1);
        ItemEntity item = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20188_() - 0.3D,
            player.m_20189_(), thrown);
        item.m_20256_(player.m_20154_().m_82490_(0.3D));
        item.m_32010_(40);
        if (!post(new ItemTossEvent(item, player))) {
            player.m_9236_().m_7967_(item);
        }
        tick(1);
    }

    // ---- screens --------------------------------------------------------------------------

    private Screen requireScreen() {
        if (mc.f_91080_ == null) {
            throw new IllegalStateException("no screen is open");
        }
        return mc.f_91080_;
    }

    private void screen() {
        Screen screen = mc.f_91080_;
        if (screen == null) {
            print("[screen] none");
            return;
        }
        print("[screen] " + screen.getClass().getSimpleName() + ": " + plain(screen.title().getString()));
        for (GuiGraphics.Drawn d : mc.renderScreen(-1, -1, 0.0F).drawn()) {
            print("[screen] " + (d.kind().equals("text") ? "" : d.kind() + " ") + plain(d.text()) + " @" + d.x() + ","
                + d.y());
        }
        for (AbstractWidget w : screen.widgets()) {
            if (w.f_93624_) {
                print("[widget] " + (w instanceof EditBox box ? "edit " + plain(w.message().getString()) + " = "
                    + box.m_94155_() : plain(w.message().getString())) + (w.f_93623_ ? "" : " (inactive)") + " @"
                    + w.x() + "," + w.y() + " " + w.width() + "x" + w.height());
            }
        }
    }

    private void click(String[] a) {
        Screen screen = requireScreen();
        int button = a[a.length - 1].equals("right") ? 1 : 0;
        int words = a.length - (button == 1 ? 1 : 0);
        if (words == 3 && a[1].matches("-?\\d+") && a[2].matches("-?\\d+")) {
            mouse(screen, Integer.parseInt(a[1]), Integer.parseInt(a[2]), button);
            return;
        }
        String label = String.join(" ", java.util.Arrays.copyOfRange(a, 1, words));
        for (AbstractWidget w : screen.widgets()) {
            if (w.f_93624_ && plain(w.message().getString()).trim().equalsIgnoreCase(label)) {
                mouse(screen, w.x() + w.width() / 2, w.y() + w.height() / 2, button);
                return;
            }
        }
        for (GuiGraphics.Drawn d : mc.renderScreen(-1, -1, 0.0F).drawn()) {
            if (plain(d.text()).trim().equalsIgnoreCase(label)) {
                mouse(screen, d.x() + 2, d.y() + 4, button);
                return;
            }
        }
        print("[error] nothing labelled '" + label + "' on the screen");
    }

    private void mouse(Screen screen, int x, int y, int button) {
        screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
    }

    private void drag(int x1, int y1, int x2, int y2) {
        Screen screen = requireScreen();
        screen.m_6375_(x1, y1, 0);
        int steps = 4;
        double lastX = x1;
        double lastY = y1;
        for (int i = 1; i <= steps; i++) {
            double x = x1 + (x2 - x1) * i / (double) steps;
            double y = y1 + (y2 - y1) * i / (double) steps;
            screen.m_7979_(x, y, 0, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        screen.m_6348_(x2, y2, 0);
    }

    /** Clears the focused (or first) text field with backspace and types the text into it. */
    private void type(String text) {
        Screen screen = requireScreen();
        EditBox box = screen.focused() instanceof EditBox focused ? focused : null;
        for (AbstractWidget w : screen.widgets()) {
            if (box == null && w instanceof EditBox e && w.f_93624_) {
                box = e;
            }
        }
        if (box == null) {
            throw new IllegalStateException("no text field on the screen");
        }
        screen.setFocused(box);
        while (!box.m_94155_().isEmpty() && screen.keyPressed(259, 0, 0)) {
            if (box.m_94155_().isEmpty()) {
                break;
            }
        }
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
    }

    /** The held item as the host shows it on hover (name, then the item's own tooltip lines) and its layers' tints. */
    private void heldItem() {
        ItemStack stack = player.m_21205_();
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(stack.m_41786_());
        stack.m_41720_().m_7373_(stack, mc.f_91073_, tooltip, TooltipFlag.f_256752_);
        print("[item] " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " x" + stack.m_41613_()
            + (stack.m_41782_() ? " " + stack.m_41783_() : ""));
        for (Component line : tooltip) {
            print("[item]   " + plain(line.getString()));
        }
        for (int layer = 0; layer < 2; layer++) {
            int tint = mc.itemColor(stack, layer);
            print("[item] tint layer " + layer + ": " + (tint == -1 ? "none" : String.format("#%06X", tint & 0xFFFFFF)));
        }
    }

    /** MT's guidebook as MT builds it: its contents (page numbers and titles), or one page's title and text. */
    private void guide(int page) {
        GuidebookInstance book = new GuidebookInstance();
        List<Page> pages = book.getPages();
        if (page < 0) {
            for (int i = 0; i < book.getContentsCount(); i++) {
                ContentsPage contents = (ContentsPage) pages.get(i);
                print("[guide] page " + i + ": " + contents.getTitle());
                List<String> entries = contents.getEntries();
                for (int e = 0; e < entries.size(); e++) {
                    print("[guide]   " + (book.getContentsCount() + contents.getStart() + e) + " " + entries.get(e));
                }
            }
        } else if (page >= pages.size()) {
            print("[error] the guidebook has " + pages.size() + " pages");
        } else {
            print("[guide] page " + page + ": " + plain(pages.get(page).getTitle()));
            for (String line : pages.get(page).getDescription().split("\n")) {
                print("[guide]   " + plain(line));
            }
        }
    }

    // ---- status ---------------------------------------------------------------------------

    private void status() {
        IMahou mahou = Utils.getPlayerMahou(player);
        print(String.format(Locale.ROOT, "[status] %s at %.2f %.2f %.2f in %s, health %.1f/%.1f, xp level %d, %s",
            name(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_9236_().m_46472_().m_135782_(),
            player.m_21223_(), player.m_21233_(), player.f_36078_, player.f_8941_.m_9290_().m_46405_()));
        Component tab = player.getTabListDisplayName();
        print("[status] name " + plain(player.m_5446_().getString()) + ", tab list "
            + plain((tab == null ? player.m_5446_() : tab).getString()));
        print("[status] mana " + (mahou == null ? "none" : mahou.getStoredMana() + "/" + mahou.getMaxMana()));
        List<String> effects = new ArrayList<>();
        for (Map.Entry<MobEffect, MobEffectInstance> e : player.m_21221_().entrySet()) {
            MobEffectInstance i = e.getValue();
            effects.add(ForgeRegistries.MOB_EFFECTS.getKey(e.getKey()) + " " + (i.m_19564_() + 1) + " "
                + i.m_19557_() + "t");
        }
        print("[status] effects " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        CompoundTag data = player.getPersistentData();
        List<String> keys = new ArrayList<>(data.keys());
        keys.sort(null);
        for (String key : keys) {
            if (key.startsWith("Isekai")) {
                print("[status] " + (key.equals("IsekaiSpells") ? "spells " : "data " + key + " = ") + data.m_128423_(key));
            }
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                items.add(i + ":" + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " x" + stack.m_41613_());
            }
        }
        ItemStack off = player.m_21206_();
        print("[status] selected slot " + player.m_150109_().f_35977_ + ", inventory " + (items.isEmpty() ? "empty"
            : String.join(", ", items)) + (off.m_41619_() ? "" : ", offhand " + ForgeRegistries.ITEMS.getKey(
            off.m_41720_()) + " x" + off.m_41613_()) + ", day time " + player.m_9236_().m_46468_());
        for (Entity e : player.m_9236_().m_45933_(player, player.m_20191_().m_82400_(32.0D))) {
            print(String.format(Locale.ROOT, "[status] near %s '%s' #%d at %.1f %.1f %.1f%s",
                EntityType.m_20613_(e.m_6095_()), e.m_7755_().getString(), e.m_19879_(), e.m_20185_(), e.m_20186_(),
                e.m_20189_(), e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f", l.m_21223_()) : ""));
        }
    }

    /** Runs each line and returns all that was shown (for tests). */
    public String runAll(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append(run(line));
        }
        return all.toString();
    }
}
