/*
 * Client-side input for spells. Two key mappings, R to cast and Z to switch, are registered on the
 * mod bus. Forge-bus handlers read them. The switch key moves ClientMagicUI.currentSpellPointer
 * through ClientMagicUI.learnedSpells. The cast key sends a start packet for the selected spell
 * when pressed and a stop packet when released.
 */
package com.garvelin.mahouisekai;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

public class ClientSetup {

    public static final KeyMapping MAGIC_KEY = new KeyMapping(
            "key.mahouisekai.cast_magic",
            GLFW.GLFW_KEY_R,
            "key.categories.mahouisekai"
    );

    public static final KeyMapping SWITCH_KEY = new KeyMapping(
            "key.mahouisekai.switch_magic",
            GLFW.GLFW_KEY_Z,
            "key.categories.mahouisekai"
    );

    /**
     * Holds last tick's cast-key state. Comparing against it means a hold sends one start and one
     * stop, not a packet every tick.
     */
    private static boolean wasMagicKeyDown = false;

    /** The spell started by the current press, so its release names the same spell. */
    private static int castingSpellId = 0;

    @Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModBusEvents {
        @SubscribeEvent
        public static void onKeyRegister(RegisterKeyMappingsEvent event) {
            event.register(MAGIC_KEY);
            event.register(SWITCH_KEY);
        }
    }

    @Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static class ClientForgeEvents {

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Advances the selection by one and wraps at the end. With three spells the pointer
            // goes 0, 1, 2, 0. It does nothing when no spells are learned.
            if (SWITCH_KEY.m_90859_() && ClientMagicUI.learnedSpells.length > 0) {
                ClientMagicUI.currentSpellPointer++;
                if (ClientMagicUI.currentSpellPointer >= ClientMagicUI.learnedSpells.length) {
                    ClientMagicUI.currentSpellPointer = 0;
                }
                // The click sound plays only when a local player exists.
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11713_, 1.0f, 1.2f);
                }
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91074_ != null) {
                // With no spells learned, the cast key is ignored entirely.
                if (ClientMagicUI.learnedSpells.length == 0) return;

                boolean isKeyDown = MAGIC_KEY.m_90857_();

                if (isKeyDown && !wasMagicKeyDown) {
                    int actualSpellId = ClientMagicUI.learnedSpells[ClientMagicUI.currentSpellPointer];
                    // tryStartCooldown is called before the press is sent. Its result is not
                    // checked, so the start packet goes out either way.
                    ClientMagicUI.tryStartCooldown();
                    castingSpellId = actualSpellId;
                    PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(actualSpellId, true));
                    wasMagicKeyDown = true;
                } else if (!isKeyDown && wasMagicKeyDown) {
                    // The release uses the spell saved at press time, not the current pointer.
                    // Switching while holding still stops the spell that was started.
                    int actualSpellId = castingSpellId;
                    PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(actualSpellId, false));
                    wasMagicKeyDown = false;
                }
            }
        }
    }
}
