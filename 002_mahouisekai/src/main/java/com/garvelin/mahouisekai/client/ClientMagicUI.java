/*
 * Handles the client side of the spell system: it registers five key mappings and one HUD overlay,
 * turns key input into spell-selection changes and cast start/stop packets, and draws the selected
 * spell, player title, timers and control hints. Static fields hold the loadout, the selection
 * pointer, the known-spell set and the title. The sync entry points setSpellLoadout,
 * setKnownSpells and setPlayerTitle write these fields, and the tick handler and MAGIC_HUD read
 * them. Casting is edge-driven, so each hold of the cast key sends one press packet and one
 * release packet. Logging out resets every one of these fields. getHudRect sizes each HUD element
 * from its content, then moves the title or timers so they stay clear of the spell box or the
 * hints.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.garvelin.mahouisekai.client.config.HudLayoutConfig;
import com.garvelin.mahouisekai.client.screen.GrimoireScreen;
import com.garvelin.mahouisekai.client.screen.MahouIsekaiConfigScreen;
import com.garvelin.mahouisekai.network.CastSpellPacket;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.config.MTConfig;

/**
 * Subscribes on the MOD bus for key and overlay registration; gameplay events go through the
 * nested FORGE-bus class below.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientMagicUI {
    /**
     * All five mappings share one category and are registered in onKeyRegister; the numeric
     * argument is the default key code.
     */
    public static final KeyMapping MAGIC_KEY = new KeyMapping("key.mahouisekai.cast_magic", 82,
            "key.categories.mahouisekai");
    public static final KeyMapping SWITCH_KEY = new KeyMapping("key.mahouisekai.switch_magic", 90,
            "key.categories.mahouisekai");
    public static final KeyMapping SWITCH_BACKWARD_KEY = new KeyMapping("key.mahouisekai.switch_magic_backward", 88,
            "key.categories.mahouisekai");
    public static final KeyMapping CONFIG_KEY = new KeyMapping("key.mahouisekai.open_config", 79,
            "key.categories.mahouisekai");
    public static final KeyMapping GRIMOIRE_KEY = new KeyMapping("key.mahouisekai.open_grimoire", 71,
            "key.categories.mahouisekai");
    /**
     * Holds the cast key's state from the previous tick, so a press or release is seen only on the
     * tick it changes.
     */
    private static boolean wasMagicKeyDown = false;
    /**
     * Stores the spell id captured at press time, so the release packet names the same spell even
     * if the switch keys move the pointer while the key is held.
     */
    private static int activeCastSpellId = -1;
    /**
     * Counts down once per client tick; the starting 160 keeps hints visible for 160 ticks after
     * startup, while logout sets it to 0.
     */
    private static int controlHintTicks = 160;

    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(MAGIC_KEY);
        event.register(SWITCH_KEY);
        event.register(SWITCH_BACKWARD_KEY);
        event.register(CONFIG_KEY);
        event.register(GRIMOIRE_KEY);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the HUD draws on top.
        event.registerAboveAll("magic_hud", MAGIC_HUD);
    }

    @Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static class ClientForgeEvents {
        @SubscribeEvent
        public static void onPlayerLogIn(ClientPlayerNetworkEvent.LoggingIn event) {
            // Sends the current showSystemMessages preference to the server at every login, so the
            // server-side copy matches the client config.
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.SetMessagePreferencePacket(
                    ClientPreferenceConfig.showSystemMessages()));
        }

        @SubscribeEvent
        public static void onSystemMessage(ClientChatReceivedEvent.System event) {
            // A message is cancelled only when all three conditions hold, so the grimoire unlock
            // announcement is never hidden by this preference.
            if (!ClientPreferenceConfig.showSystemMessages()
                    && isMahouIsekaiMessage(event.getMessage())
                    && !isGrimoireUnlockMessage(event.getMessage())) {
                event.setCanceled(true);
            }
        }

        /**
         * Walks the component and its siblings recursively and returns true at the first exact
         * match of the unlock key, searching depth first.
         */
        private static boolean isGrimoireUnlockMessage(Component component) {
            if (component.m_214077_() instanceof TranslatableContents translated
                    && "message.mahouisekai.grimoire.unlocked".equals(translated.m_237508_())) {
                return true;
            }
            for (Component sibling : component.m_7360_()) {
                if (isGrimoireUnlockMessage(sibling)) return true;
            }
            return false;
        }

        private static boolean isMahouIsekaiMessage(Component component) {
            // Matches by prefix, so any mod translation key under either the message or the
            // command namespace counts, at any depth in the sibling tree.
            if (component.m_214077_() instanceof TranslatableContents translated
                    && (translated.m_237508_().startsWith("message.mahouisekai.")
                    || translated.m_237508_().startsWith("command.mahouisekai."))) {
                return true;
            }
            for (Component sibling : component.m_7360_()) {
                if (isMahouIsekaiMessage(sibling)) return true;
            }
            return false;
        }

        @SubscribeEvent
        public static void onPlayerLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears all client spell state so that nothing from one session carries into the next
            // world; hints stay hidden until something calls revealControlHints again.
            playerTitle = "";
            playerTitleAscended = false;
            playerAscensions = 0;
            learnedSpells = new int[0];
            knownSpells = new int[0];
            newGrimoireSpells.clear();
            receivedKnownSpellSync = false;
            grimoireUnlocked = false;
            currentSpellPointer = 0;
            wasMagicKeyDown = false;
            activeCastSpellId = -1;
            controlHintTicks = 0;
            ClientMagicData.clear();
            ClientConfigState.clear();
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Key handling stops while a screen is open, so typing in a GUI never switches spells
            // or opens another screen.
            if (minecraft.f_91080_ != null) return;

            // The config and grimoire keys return early, so one key event never both opens a
            // screen and changes the selected spell.
            if (CONFIG_KEY.m_90859_()) {
                minecraft.m_91152_(new MahouIsekaiConfigScreen(null));
                return;
            }

            if (GRIMOIRE_KEY.m_90859_()) {
                // While the grimoire is locked, a message appears above the hotbar in place of the
                // screen.
                if (grimoireUnlocked) {
                    minecraft.m_91152_(new GrimoireScreen());
                } else if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(Component.m_237110_(
                            "message.mahouisekai.grimoire.locked", 11), true);
                }
                return;
            }

            // 切换向前
            if (SWITCH_KEY.m_90859_() && learnedSpells.length > 0) {
                // Wraps forward: with three spells, pointer 2 becomes (2 + 1) % 3 = 0.
                currentSpellPointer = (currentSpellPointer + 1) % learnedSpells.length;
                revealControlHints();
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_5496_(
                            net.minecraft.sounds.SoundEvents.f_11713_,
                            1.0f, 1.2f);
                }
            }
            // 切换向后
            if (SWITCH_BACKWARD_KEY.m_90859_() && learnedSpells.length > 0) {
                // Adding the length before the modulo keeps the result non-negative: pointer 0
                // with three spells gives (0 - 1 + 3) % 3 = 2.
                currentSpellPointer = (currentSpellPointer - 1 + learnedSpells.length) % learnedSpells.length;
                revealControlHints();
                if (Minecraft.m_91087_().f_91074_ != null) {
                    // The pitch is lower than on the forward switch, so the two directions sound
                    // different; both switch checks run in the same event, so they can both fire.
                    Minecraft.m_91087_().f_91074_.m_5496_(
                            net.minecraft.sounds.SoundEvents.f_11713_,
                            1.0f, 1.0f);
                }
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs only in the END phase, so the countdown and edge detection happen exactly once
            // per tick.
            if (event.phase != TickEvent.Phase.END) return;
            // The hint countdown runs before the player check, so it keeps falling even while no
            // player exists.
            if (controlHintTicks > 0) controlHintTicks--;

            Minecraft minecraft = Minecraft.m_91087_();
            // With an empty loadout the handler still continues while the key was down, so the
            // release branch below can still run.
            if (minecraft.f_91074_ == null || (learnedSpells.length == 0 && !wasMagicKeyDown)) return;

            // If a screen opens or a sync empties the loadout while the cast key is held, the
            // release is sent and the local cast state is cleared here. Otherwise the cast would
            // stay active with no key release ever seen.
            if (minecraft.f_91080_ != null || learnedSpells.length == 0) {
                if (wasMagicKeyDown) {
                    PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(activeCastSpellId, false));
                    ClientMagicData.setVirtualCastState(false, -1);
                    clearLocalVirtualItemState();
                    wasMagicKeyDown = false;
                    activeCastSpellId = -1;
                }
                return;
            }

            boolean isKeyDown = MAGIC_KEY.m_90857_();
            // On the rising edge, the local cast state and virtual item are set before the press
            // packet is sent, so the HUD and player data reflect the cast right away.
            if (isKeyDown && !wasMagicKeyDown) {
                // setSpellLoadout keeps the pointer inside a non-empty loadout, and the check
                // above rules out an empty one here.
                activeCastSpellId = learnedSpells[currentSpellPointer];
                revealControlHints();
                ClientMagicData.setVirtualCastState(true, activeCastSpellId);
                setLocalVirtualItemState(activeCastSpellId);
                // For spell id 0, the client also starts its own fey-sight timer, using the length
                // from the config.
                if (activeCastSpellId == 0) {
                    ClientMagicData.startVirtualFeySight(MTConfig.FAY_SIGHT_TIME);
                }
                PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(activeCastSpellId, true));
                wasMagicKeyDown = true;
            } else if (!isKeyDown && wasMagicKeyDown) {
                PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(activeCastSpellId, false));
                ClientMagicData.setVirtualCastState(false, -1);
                clearLocalVirtualItemState();
                wasMagicKeyDown = false;
                activeCastSpellId = -1;
            }
        }
    }

    /**
     * Writes three persistent-data keys only for spells whose icon item id has the mahoutsukai
     * namespace; for other spells, or for an unknown id, nothing is written.
     */
    private static void setLocalVirtualItemState(int spellId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ISpell spell = SpellRegistry.getSpell(spellId);
        if (spell == null) return;
        ResourceLocation itemId = new ResourceLocation(spell.getIconItemPath());
        if (!"mahoutsukai".equals(itemId.m_135827_())) return;
        mc.f_91074_.getPersistentData().m_128379_("IsekaiVirtualHold", true);
        mc.f_91074_.getPersistentData().m_128405_("IsekaiVirtualSpellId", spellId);
        mc.f_91074_.getPersistentData().m_128359_("IsekaiVirtualItemName", itemId.m_135815_());
    }

    private static void clearLocalVirtualItemState() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Removes the same three keys that setLocalVirtualItemState writes, and does so whether or
        // not they were set.
        mc.f_91074_.getPersistentData().m_128473_("IsekaiVirtualHold");
        mc.f_91074_.getPersistentData().m_128473_("IsekaiVirtualSpellId");
        mc.f_91074_.getPersistentData().m_128473_("IsekaiVirtualItemName");
    }

    /**
     * Spells are flagged as new only from the second sync on; the first sync just records the
     * baseline. For example, known {1,2} followed by an incoming {2,3} flags 3 as new.
     */
    public static void setKnownSpells(int[] spells) {
        // The array is copied so later changes to the caller's array can't alter client state;
        // null becomes an empty array.
        int[] incoming = spells == null ? new int[0] : Arrays.copyOf(spells, spells.length);
        if (receivedKnownSpellSync) {
            for (int id : incoming) {
                if (!contains(knownSpells, id)) newGrimoireSpells.add(id);
            }
        }

        knownSpells = incoming;
        // Drops new-spell flags for ids the server no longer reports, so the set is always a
        // subset of knownSpells.
        newGrimoireSpells.removeIf(id -> !contains(knownSpells, id));
        receivedKnownSpellSync = true;
    }

    /**
     * The selection is kept by spell id across the swap. With old [4,7,9] and pointer 1 (id 7), a
     * new list [7,9] gives pointer 0. If the id is gone, the pointer is clamped to the last index,
     * so an old pointer of 1 becomes 0 for [3] and also 0 for an empty list.
     */
    public static void setSpellLoadout(int[] spells, boolean unlocked, boolean announceUnlock) {
        // The selected id must be read before learnedSpells is replaced, because
        // getSelectedSpellId reads the current array.
        int selectedId = getSelectedSpellId();
        learnedSpells = spells == null ? new int[0] : Arrays.copyOf(spells, spells.length);
        grimoireUnlocked = unlocked;
        int selectedIndex = indexOf(learnedSpells, selectedId);
        currentSpellPointer = selectedIndex >= 0
                ? selectedIndex
                : Math.min(currentSpellPointer, Math.max(0, learnedSpells.length - 1));
        revealControlHints();

        Minecraft minecraft = Minecraft.m_91087_();
        if (announceUnlock && minecraft.f_91074_ != null) {
            // The unlock message names the grimoire key as currently bound, so rebinding changes
            // the text.
            minecraft.f_91074_.m_5661_(Component.m_237110_(
                    "message.mahouisekai.grimoire.unlocked", GRIMOIRE_KEY.m_90863_()), false);
            minecraft.f_91074_.m_5496_(net.minecraft.sounds.SoundEvents.f_12496_, 1.0f, 0.9f);
        }
        // An open grimoire screen receives the new loadout at once instead of keeping a stale
        // copy.
        if (minecraft.f_91080_ instanceof GrimoireScreen grimoireScreen) {
            grimoireScreen.acceptServerLoadout(learnedSpells);
        }
    }

    /**
     * Both getters return copies, so callers can't modify the stored arrays through them.
     */
    public static int[] getKnownSpells() { return Arrays.copyOf(knownSpells, knownSpells.length); }
    public static int[] getSpellLoadout() { return Arrays.copyOf(learnedSpells, learnedSpells.length); }
    public static boolean isNewGrimoireSpell(int spellId) { return newGrimoireSpells.contains(spellId); }
    public static void markGrimoireSpellSeen(int spellId) { newGrimoireSpells.remove(spellId); }
    public static boolean isGrimoireUnlocked() { return grimoireUnlocked; }

    private static boolean contains(int[] values, int wanted) {
        return indexOf(values, wanted) >= 0;
    }

    /**
     * A linear scan that returns the first matching index, or -1 when the value is absent or the
     * array is empty.
     */
    private static int indexOf(int[] values, int wanted) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == wanted) return i;
        }
        return -1;
    }

    // 玩家称号
    public static String playerTitle = "";
    /**
     * Written by setPlayerTitle and read by the HUD; playerTitle is used as a translation key in
     * titleHudText.
     */
    public static boolean playerTitleAscended = false;
    public static int playerAscensions = 0;

    // 统一客户端存储：可用法术 ID 列表 + 当前选择指针
    public static int[] learnedSpells = new int[0];
    /**
     * Holds every spell the server reports as known, used only to flag new grimoire entries;
     * learnedSpells is the loadout that the switch keys cycle through.
     */
    private static int[] knownSpells = new int[0];
    /**
     * A LinkedHashSet keeps ids unique and in the order they were first flagged.
     */
    private static final Set<Integer> newGrimoireSpells = new LinkedHashSet<>();
    /**
     * Stays false until the first known-spell sync, so the initial list isn't marked as new.
     */
    private static boolean receivedKnownSpellSync = false;
    private static boolean grimoireUnlocked = false;
    /**
     * Indexes learnedSpells; getSelectedSpellId treats any out-of-range value as no selection.
     */
    public static int currentSpellPointer = 0;

    /**
     * A negative ascension count is stored as 0.
     */
    public static void setPlayerTitle(String title, boolean ascended, int ascensions) {
        playerTitle = title;
        playerTitleAscended = ascended;
        playerAscensions = Math.max(0, ascensions);
    }

    /**
     * The ascended form swaps the prefix key and adds a trailing star in a formatting colour; the
     * plain form is the rank prefix followed by the title.
     */
    private static String titleHudText() {
        String title = I18n.m_118938_(playerTitle);
        if (playerTitleAscended) {
            return I18n.m_118938_("ui.mahouisekai.ascended_prefix") + " " + title + " §d✦";
        }
        return I18n.m_118938_("ui.mahouisekai.rank_prefix") + " " + title;
    }

    /**
     * Returns -1 for an empty loadout or a pointer outside the array, so callers can test for a
     * selection with < 0.
     */
    public static int getSelectedSpellId() {
        if (learnedSpells.length == 0 || currentSpellPointer < 0 || currentSpellPointer >= learnedSpells.length) {
            return -1;
        }
        return learnedSpells[currentSpellPointer];
    }

    /**
     * Converts seconds to ticks at 20 per second, so 8 seconds gives 160 ticks; with hints
     * disabled the timer is set to 0, which hides them at once.
     */
    public static void revealControlHints() {
        controlHintTicks = ClientPreferenceConfig.showControlHints()
                ? ClientPreferenceConfig.controlHintSeconds() * 20
                : 0;
    }

    /**
     * Used only to choose the hold wording of the first hint line.
     */
    private static boolean isHoldCast(int spellId) {
        return spellId == 1 || spellId == 5 || spellId == 7 || spellId == 9
                || spellId == 26 || spellId == 30 || spellId == 34 || spellId == 35
                || spellId == 46;
    }

    private static boolean supportsModeHint(int spellId) {
        return spellId == 7 || spellId == 9 || spellId == 40 || spellId == 46;
    }

    /**
     * Clamps alpha to 0..255 and places it in the top byte, dropping any top byte already in rgb;
     * withAlpha(0xC9DCFF, 128) gives 0x80C9DCFF.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The tiers are checked from the highest down and use the same thresholds as the frame colours
     * in MAGIC_HUD.
     */
    private static String rarityPrefixFor(int weight) {
        if (weight >= 20) return "§6★ ";
        if (weight >= 10) return "§d";
        if (weight >= 5) return "§b";
        return "§f";
    }

    /**
     * The counter is 1-based, so pointer 1 in a five-spell loadout reads [2/5].
     */
    private static String spellHudText(ISpell spell) {
        return "§7[" + (currentSpellPointer + 1) + "/" + learnedSpells.length + "] §b"
                + I18n.m_118938_("ui.mahouisekai.magic_prefix") + " "
                + rarityPrefixFor(spell.getSpellWeight())
                + I18n.m_118938_(spell.getTranslationKey());
    }

    /**
     * Returns an empty string when maxWidth is not positive and the text unchanged when it fits;
     * otherwise it cuts the text to the width left after the ellipsis and then appends the
     * ellipsis.
     */
    private static String fitText(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.m_92895_(text) <= maxWidth) return text;
        String ellipsis = "…";
        return font.m_92834_(text, Math.max(0, maxWidth - font.m_92895_(ellipsis))) + ellipsis;
    }

    /**
     * Only when the text is too wide is it flattened to a plain string and trimmed, so an overlong
     * hint loses its styling but one that fits keeps it.
     */
    private static Component fitText(Font font, Component text, int maxWidth) {
        if (font.m_92852_(text) <= maxWidth) return text;
        return Component.m_237113_(fitText(font, text.getString(), maxWidth));
    }

    /**
     * Builds one or two lines: one cast line (charge-with-shift for id 24, hold, or tap), plus a
     * mode line or a projection-memory line for the ids that support them. No id gets both of
     * these extra lines.
     */
    private static List<Component> getControlHints(int spellId) {
        Minecraft mc = Minecraft.m_91087_();
        Component castKey = MAGIC_KEY.m_90863_();
        Component shiftKey = mc.f_91066_.f_92090_.m_90863_();
        List<Component> hints = new ArrayList<>();

        if (spellId == 24) {
            hints.add(Component.m_237110_("ui.mahouisekai.hint.charge_shift",
                    shiftKey, castKey));
        } else if (isHoldCast(spellId)) {
            hints.add(Component.m_237110_("ui.mahouisekai.hint.hold", castKey));
        } else {
            hints.add(Component.m_237110_("ui.mahouisekai.hint.cast", castKey));
        }

        if (supportsModeHint(spellId)) {
            hints.add(Component.m_237110_("ui.mahouisekai.hint.mode",
                    shiftKey, castKey));
        }

        if (spellId == 47) {
            hints.add(Component.m_237110_("ui.mahouisekai.hint.clear_projection_memory",
                    shiftKey, castKey));
        }
        return hints;
    }

    /**
     * Hints appear only while the countdown is running and a spell is selected; each line is
     * right-aligned inside the HINTS box and the lines are 10 px apart.
     */
    private static void renderControlHints(GuiGraphics graphics, int width, int height) {
        if (!ClientPreferenceConfig.showControlHints()) return;
        int spellId = getSelectedSpellId();
        if (spellId < 0 || controlHintTicks <= 0) return;

        // Full opacity until the last 40 ticks, then a linear fade: at 20 ticks the factor is 0.5,
        // which gives alpha 128.
        float alphaFactor = controlHintTicks > 40 ? 1.0f : controlHintTicks / 40.0f;
        if (alphaFactor <= 0.01f) return;

        Font font = Minecraft.m_91087_().f_91062_;
        int alpha = Math.max(4, Math.round(255 * alphaFactor));
        List<Component> hints = getControlHints(spellId);
        HudRect bounds = getHudRect(HudLayoutConfig.Element.HINTS, width, height);
        int y = bounds.y();
        for (Component hint : hints) {
            Component visibleHint = fitText(font, hint, bounds.width());
            graphics.m_280614_(font, visibleHint, bounds.x() + bounds.width()
                    - font.m_92852_(visibleHint), y, withAlpha(0xC9DCFF, alpha), true);
            y += 10;
        }
    }

    /**
     * Draws the title, the spell box, the timers and the hints in that order. It returns early
     * when that options flag is set, when there is no player, or when the loadout is empty.
     */
    public static final IGuiOverlay MAGIC_HUD = (gui, guiGraphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        if (mc.f_91074_ == null || learnedSpells.length == 0) return;

        Font font = mc.f_91062_;

        // ====== 称号显示 ======
        if (ClientPreferenceConfig.showTitle() && !playerTitle.isEmpty()) {
            HudRect titleBounds = getHudRect(HudLayoutConfig.Element.TITLE, width, height);
            String titleText = titleHudText();
            guiGraphics.m_280056_(font, fitText(font, titleText, titleBounds.width()),
                    titleBounds.x(), titleBounds.y(), 0xFFFFFF, true);
            if (playerTitleAscended) {
                // The hue repeats every 5000 ms; 2500 ms into the cycle gives hue 0.5. The
                // one-pixel line under the title is as wide as the text but no wider than its box.
                float hue = (Util.m_137550_() % 5000L) / 5000f;
                int shimmer = 0xFF000000 | Mth.m_14169_(hue, 0.62f, 1.0f);
                int lineWidth = Math.min(titleBounds.width(), font.m_92895_(titleText));
                guiGraphics.m_280509_(titleBounds.x(), titleBounds.y() + font.f_92710_,
                        titleBounds.x() + lineWidth, titleBounds.y() + font.f_92710_ + 1, shimmer);
            }
        }

        // ====== 当前法术图标与名称 ======
        int actualSpellId = learnedSpells[currentSpellPointer];
        // An unregistered id ends the draw here, so timers and hints are also skipped for that
        // frame.
        ISpell spell = SpellRegistry.getSpell(actualSpellId);
        if (spell == null) return;

        if (ClientPreferenceConfig.showSpellHud()) {
            HudRect spellBounds = getHudRect(HudLayoutConfig.Element.SPELL, width, height);
            // The box starts 12 px below its rect, which leaves room for the cooldown text drawn
            // at y - 12.
            int x = spellBounds.x(), y = spellBounds.y() + 12;

        // 法术稀有度框
        int weight = spell.getSpellWeight();
            // The frame gradient follows the same weight tiers as rarityPrefixFor: 20 or more, 10
            // or more, 5 or more, or the default.
            int cStart, cEnd;
            if (weight >= 20) {
                cStart = 0xFFFFD700;
                cEnd = 0xFFFFA500;
            } else if (weight >= 10) {
                cStart = 0xFFAA00AA;
                cEnd = 0xFF550055;
            } else if (weight >= 5) {
                cStart = 0xFF00AAAA;
                cEnd = 0xFF005555;
            } else {
                cStart = 0xFF888888;
                cEnd = 0xFF444444;
            }

            // The 20 px gradient surrounds the 16 px icon; the thin bars that follow draw corner
            // brackets at the top-left in the start colour and at the top-right and bottom-left in
            // the end colour.
            guiGraphics.m_280024_(x - 2, y - 2, x + 18, y + 18, cStart, cEnd);
            guiGraphics.m_280509_(x - 3, y - 3, x + 3, y - 2, cStart);
            guiGraphics.m_280509_(x - 3, y - 3, x - 2, y + 3, cStart);
            guiGraphics.m_280509_(x + 13, y - 3, x + 19, y - 2, cEnd);
            guiGraphics.m_280509_(x + 18, y - 3, x + 19, y + 3, cEnd);
            guiGraphics.m_280509_(x - 3, y + 18, x + 3, y + 19, cEnd);
            guiGraphics.m_280509_(x - 3, y + 13, x - 2, y + 19, cEnd);

            // The black square covers the middle of the gradient, so only a 1 px coloured border
            // shows around the icon.
            guiGraphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF000000);
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(spell.getIconItemPath()));
            if (item != null) {
                guiGraphics.m_280480_(new ItemStack(item), x, y);
            }

            // The 29 px reserve covers the 25 px text offset plus a margin, and getRawHudRect adds
            // the same 29 when it sizes the SPELL box.
            String displayText = fitText(font, spellHudText(spell), spellBounds.width() - 29);

            guiGraphics.m_280056_(font, displayText, x + 25, y + 4, 0xFFFFFF, true);

            // During a cooldown the icon is dimmed with a translucent overlay and the time is
            // shown to one decimal; Locale.US keeps the decimal point a period in every locale.
            double remaining = ClientMagicData.getRemainingCooldownSeconds(actualSpellId);
            if (remaining > 0.0) {
                guiGraphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0x88000000);
                String cdText = String.format(java.util.Locale.US, "%.1f", remaining) + "s";
                guiGraphics.m_280056_(font, cdText, x + 2, y - 12, 0xFF5555, true);
            }
        }

        // ====== 持续效果与法术 CD 计时 ======
        List<Component> timers = ClientMagicData.getActiveTimers();
        if (ClientPreferenceConfig.showTimers() && !timers.isEmpty()) {
            HudRect timerBounds = getHudRect(HudLayoutConfig.Element.TIMERS, width, height);
            int timerX = timerBounds.x();
            int timerY = timerBounds.y();
            // Each row takes 11 px and there is always at least one row. When timers overflow, the
            // last visible row becomes a count: seven timers in four rows show three of them plus
            // "4 more" (7 - 4 + 1).
            int maxRows = Math.max(1, timerBounds.height() / 11);
            int visibleRows = Math.min(timers.size(), maxRows);
            for (int i = 0; i < visibleRows; i++) {
                Component timer = timers.get(i);
                if (i == visibleRows - 1 && timers.size() > visibleRows) {
                    timer = Component.m_237110_("ui.mahouisekai.more_timers",
                            timers.size() - visibleRows + 1);
                }
                Component visibleTimer = fitText(font, timer, timerBounds.width() - 6);
                int textWidth = font.m_92852_(visibleTimer);
                // The text is right-aligned inside the box, and its dark background runs from 2 px
                // before the text to 2 px past the box's right edge.
                int textX = timerX + timerBounds.width() - textWidth;
                guiGraphics.m_280509_(textX - 2, timerY - 2, timerX + timerBounds.width() + 2,
                        timerY + 9, 0x88000000);
                guiGraphics.m_280614_(font, visibleTimer, textX, timerY, 0xFFFFFF, true);
                timerY += 11;
            }
        }

        renderControlHints(guiGraphics, width, height);
    };

    /**
     * Hit-tests with the left and top edges inclusive and the right and bottom edges exclusive.
     */
    public record HudRect(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Adjusts the raw rects of other elements, not their adjusted ones. The title moves to spell.x
     * + 25, just above the spell box, when their x-ranges overlap and the title's bottom plus 2 px
     * reaches the spell's top. Timers that run into the hints are shrunk and moved above them. For
     * example, hints at y 200 and timers at y 180 with height 44 move to y 200 - 44 - 4 = 152.
     */
    public static HudRect getHudRect(HudLayoutConfig.Element element, int width, int height) {
        HudRect bounds = getRawHudRect(element, width, height);
        if (element == HudLayoutConfig.Element.TITLE) {
            HudRect spell = getRawHudRect(HudLayoutConfig.Element.SPELL, width, height);
            if (overlapsHorizontally(bounds, spell) && bounds.y() + bounds.height() + 2 > spell.y()) {
                bounds = boundsAt(bounds, spell.x() + 25, spell.y() - bounds.height() - 2, width, height);
            }
        } else if (element == HudLayoutConfig.Element.TIMERS) {
            HudRect hints = getRawHudRect(HudLayoutConfig.Element.HINTS, width, height);
            if (overlapsHorizontally(bounds, hints) && bounds.y() < hints.y() + hints.height()
                    && bounds.y() + bounds.height() + 4 > hints.y()) {
                int availableHeight = Math.max(11, hints.y() - 8);
                int timerHeight = Math.min(bounds.height(), availableHeight);
                bounds = new HudRect(bounds.x(), Math.max(4, hints.y() - timerHeight - 4),
                        bounds.width(), timerHeight);
            }
        }
        return bounds;
    }

    /**
     * Each element gets a minimum size (title 120 wide, spell 185 by 35, timers 150 wide with 11
     * px per row and 24 tall, hints 175 wide with 10 px per line and 20 tall). It then grows to
     * fit the content and is capped at the screen size minus 8, but never below 1.
     */
    private static HudRect getRawHudRect(HudLayoutConfig.Element element, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        int elementWidth;
        int elementHeight;
        switch (element) {
            case TITLE -> {
                // With no title, a placeholder translation is measured instead, so the box still
                // has a size.
                Component title = playerTitle.isEmpty() ? Component.m_237115_("ui.mahouisekai.editor.preview_title")
                        : Component.m_237113_(titleHudText());
                elementWidth = Math.max(120, font.m_92852_(title));
                elementHeight = font.f_92710_ + 2;
            }
            case SPELL -> {
                int contentWidth = 156;
                int spellId = getSelectedSpellId();
                ISpell spell = spellId < 0 ? null : SpellRegistry.getSpell(spellId);
                if (spell != null) {
                    contentWidth = 29 + font.m_92895_(spellHudText(spell));
                }
                elementWidth = Math.max(185, contentWidth);
                elementHeight = 35;
            }
            case TIMERS -> {
                List<Component> timers = ClientMagicData.getActiveTimers();
                elementWidth = 150;
                for (Component timer : timers) elementWidth = Math.max(elementWidth, font.m_92852_(timer) + 6);
                // With no timers, one row gives 11, and the floor of 24 applies.
                elementHeight = Math.max(24, Math.max(1, timers.size()) * 11);
            }
            case HINTS -> {
                List<Component> hints = getSelectedSpellId() < 0
                        ? List.of(Component.m_237115_("ui.mahouisekai.editor.preview_hint"))
                        : getControlHints(getSelectedSpellId());
                elementWidth = 175;
                for (Component hint : hints) elementWidth = Math.max(elementWidth, font.m_92852_(hint));
                elementHeight = Math.max(20, hints.size() * 10);
            }
            default -> throw new IllegalStateException("Unexpected HUD element: " + element);
        }
        elementWidth = Math.min(elementWidth, Math.max(1, width - 8));
        elementHeight = Math.min(elementHeight, Math.max(1, height - 8));
        // An automatic title takes its position from the MTConfig placement, raised by the font
        // height plus 3 and clamped to a 4 px margin; every other element is placed by
        // HudLayoutConfig.
        if (element == HudLayoutConfig.Element.TITLE
                && HudLayoutConfig.isAutomatic(element)) {
            int titleX = Math.max(4, Math.min(MTConfig.CLIENT_GUI_MAHOU_PLACEMENT_X,
                    Math.max(4, width - elementWidth - 4)));
            int titleY = Math.max(4, Math.min(MTConfig.CLIENT_GUI_MAHOU_PLACEMENT_Y
                    - font.f_92710_ - 3, Math.max(4, height - elementHeight - 4)));
            return new HudRect(titleX, titleY, elementWidth, elementHeight);
        }
        return new HudRect(HudLayoutConfig.getX(element, width, elementWidth),
                HudLayoutConfig.getY(element, height, elementHeight),
                elementWidth, elementHeight);
    }

    /**
     * Uses strict comparisons, so rects that only touch at an edge don't overlap.
     */
    private static boolean overlapsHorizontally(HudRect first, HudRect second) {
        return first.x() < second.x() + second.width()
                && first.x() + first.width() > second.x();
    }

    /**
     * Clamps the position so the whole rect stays inside a 4 px screen margin; a rect wider than
     * the screen minus 8 is pinned at x = 4.
     */
    private static HudRect boundsAt(HudRect source, int x, int y, int screenWidth,
            int screenHeight) {
        return new HudRect(
                Math.max(4, Math.min(x, Math.max(4, screenWidth - source.width() - 4))),
                Math.max(4, Math.min(y, Math.max(4, screenHeight - source.height() - 4))),
                source.width(), source.height());
    }
}
