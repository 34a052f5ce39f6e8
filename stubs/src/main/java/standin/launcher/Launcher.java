// Stand-in host launcher: loads the mods as Forge does, starts a single-player game and reads console lines.
package standin.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;

/**
 * The start: {@code java -javaagent:<stubs agent jar> -cp <class path> standin.launcher.Launcher}. Tests call
 * {@link #boot()} and drive the returned {@link Game} with the same console lines.
 */
public final class Launcher {
    private static Game game;

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        Game game = boot();
        System.out.print(game.takeOutput());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // "quit" ends the session too: mvn exec:exec forwards input lines but not the end of input.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            System.out.print(game.run(line));
            System.out.flush();
        }
        System.out.print(game.stop());
        System.out.flush();
        System.exit(0);
    }

    /** Loads the mods and starts the world once per process; later calls return the same game. */
    public static synchronized Game boot() {
        if (game != null) {
            return game;
        }
        Mixins.requireAgent();
        ClassPathScanner scan = ClassPathScanner.scan();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (ClassPathScanner.Found mod : loadOrder(scan)) {
            construct(mod);
        }
        for (ClassPathScanner.Found sub : scan.subscribers) {
            Class<?> type = load(sub.className());
            (sub.bus().equals("MOD") ? Mod.EventBusSubscriber.Bus.MOD : Mod.EventBusSubscriber.Bus.FORGE)
                .bus().get().register(type);
        }
        for (Throwable error : Mixins.applyAll()) {
            System.err.println("[launcher] mixin error: " + error);
        }
        GameData.postRegisterEvents(modBus);
        MinecraftServer server = new MinecraftServer();
        registerNamedItems(scan.idLiterals, server);
        modBus.post(new FMLCommonSetupEvent());
        Minecraft mc = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
        modBus.post(new RegisterGuiOverlaysEvent(mc.guiOverlays));
        modBus.post(new RegisterColorHandlersEvent.Item(mc.itemColors));
        modBus.post(new FMLClientSetupEvent());
        game = new Game(server, mc);
        return game;
    }

    /** The @Mod classes, each after the mods its mods.toml depends on. */
    private static List<ClassPathScanner.Found> loadOrder(ClassPathScanner scan) {
        List<ClassPathScanner.Found> left = new ArrayList<>(scan.mods);
        List<ClassPathScanner.Found> order = new ArrayList<>();
        while (!left.isEmpty()) {
            ClassPathScanner.Found next = left.get(0);
            for (ClassPathScanner.Found mod : left) {
                Set<String> deps = scan.dependencies.getOrDefault(mod.modId(), Set.of());
                if (left.stream().noneMatch(other -> other != mod && deps.contains(other.modId()))) {
                    next = mod;
                    break;
                }
            }
            left.remove(next);
            order.add(next);
        }
        return order;
    }

    private static void construct(ClassPathScanner.Found mod) {
        System.err.println("[launcher] loading mod " + mod.modId() + " (" + mod.className() + ")");
        try {
            load(mod.className()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct mod " + mod.modId(), e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ids the mods' code names as string constants (e.g. "minecraft:feather") that no registry, level or
     * advancement answers to are registered as plain items, so that item lookups by id find them.
     */
    private static void registerNamedItems(Set<String> ids, MinecraftServer server) {
        for (String id : ids) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null || !(rl.m_135827_().equals("minecraft") || rl.m_135827_().equals("mahoutsukai"))
                || rl.m_135815_().contains("/") || rl.m_135815_().contains(".")
                || ForgeRegistries.ITEMS.containsKey(rl) || ForgeRegistries.BLOCKS.containsKey(rl)
                || ForgeRegistries.ENTITY_TYPES.containsKey(rl) || ForgeRegistries.MOB_EFFECTS.containsKey(rl)
                || ForgeRegistries.SOUND_EVENTS.containsKey(rl) || server.m_129889_().m_136041_(rl) != null
                || server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl)) != null) {
                continue;
            }
            ForgeRegistries.ITEMS.register(rl, new Item(new Item.Properties()));
        }
    }
}
