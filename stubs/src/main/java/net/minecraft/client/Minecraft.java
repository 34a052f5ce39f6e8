// Stand-in for Minecraft 1.20.1: Minecraft (the client), written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client, one per process. The launcher sets f_91073_ / f_91074_ when the player joins and
 * drives it with runTick, keyEvent, renderLevel, renderHud and renderScreen. The GUI is
 * guiWidth x guiHeight scaled pixels.
 */
public class Minecraft {
    private static Minecraft instance;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();

    public int guiWidth = 427;
    public int guiHeight = 240;
    /** HUD overlays (filled through RegisterGuiOverlaysEvent), drawn in order. */
    public final Map<String, IGuiOverlay> guiOverlays = new LinkedHashMap<>();
    /** Item tints (filled through RegisterColorHandlersEvent.Item). */
    public final Map<Item, ItemColor> itemColors = new HashMap<>();
    /** Every chat and action-bar line shown to the player, oldest first. */
    public final List<ShownMessage> shownMessages = new ArrayList<>();

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ForgeGui gui = new ForgeGui(this);
    private Entity cameraEntity;

    /** A line shown in chat (actionBar false) or above the hotbar (actionBar true). */
    public record ShownMessage(Component message, boolean actionBar) {
        @Override
        public String toString() {
            return (actionBar ? "[action bar] " : "[chat] ") + message.getString();
        }
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Drops the client (tests start each run with a fresh one). */
    public static void reset() {
        instance = null;
    }

    /**
     * setScreen: the old screen is told it was removed; held keys are released; the new screen
     * is initialised at the GUI size.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null && old != screen) old.m_7861_();
        if (screen != null) {
            for (KeyMapping key : f_91066_.keyMappings) key.setDown(false);
            screen.init(this, guiWidth, guiHeight);
        }
    }

    /** getSingleplayerServer: the server running in this process, if any */
    public MinecraftServer m_91092_() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getCameraEntity: the player unless another entity was set */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** Shows a line in chat or on the action bar. */
    public void showMessage(Component message, boolean actionBar) {
        shownMessages.add(new ShownMessage(message, actionBar));
    }

    /**
     * A system message arriving from the server: posts ClientChatReceivedEvent.System and shows
     * the (possibly changed) message unless a listener cancelled it. Returns whether it was shown.
     */
    public boolean receiveSystemMessage(Component message, boolean actionBar) {
        ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message, actionBar);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getMessage() == null) return false;
        showMessage(event.getMessage(), actionBar);
        return true;
    }

    /**
     * A key goes down or up. With a screen open a press goes to the screen instead of the key;
     * a release always lets the key go. InputEvent.Key follows on the FORGE bus.
     */
    public void keyEvent(KeyMapping key, boolean down) {
        if (!down) {
            key.setDown(false);
        } else if (f_91080_ != null) {
            f_91080_.keyPressed(key.defaultKey(), 0, 0);
        } else {
            key.setDown(true);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.defaultKey(), 0, down ? 1 : 0, 0));
    }

    /** One client tick: ClientTickEvent START, the open screen's tick, the lightmap marked, ClientTickEvent END. */
    public void runTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        f_91063_.lightTexture().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Draws the world once: camera placed at the camera entity, lightmap rebuilt, then
     * RenderLevelStageEvent AFTER_ENTITIES and AFTER_PARTICLES, then every open batch ended.
     */
    public void renderLevel(float partialTick) {
        f_91063_.m_109153_().setup(m_91288_());
        f_91063_.lightTexture().m_109881_(partialTick);
        if (f_91073_ == null) return;
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), partialTick));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                new PoseStack(), partialTick));
        renderBuffers.m_110104_().endAllBatches();
    }

    /** Draws every HUD overlay and returns what was drawn. */
    public GuiGraphics renderHud(float partialTick) {
        GuiGraphics graphics = new GuiGraphics(this);
        for (IGuiOverlay overlay : guiOverlays.values()) {
            overlay.render(gui, graphics, partialTick, guiWidth, guiHeight);
        }
        return graphics;
    }

    /** Draws the open screen (if any) with the mouse at (mouseX, mouseY) and returns what was drawn. */
    public GuiGraphics renderScreen(int mouseX, int mouseY, float partialTick) {
        GuiGraphics graphics = new GuiGraphics(this);
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }

    /** The tint an item colour handler gives a stack's layer, or -1 when the item has none. */
    public int itemColor(ItemStack stack, int tintIndex) {
        ItemColor color = itemColors.get(stack.m_41720_());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}
