// Stand-in for Minecraft 1.20.1: MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/** The single-player server: its levels (overworld and the dimensions the mod names), players, commands. */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasksFromOtherThreads = new ConcurrentLinkedQueue<>();

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        ResourceKey<Level> marble = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("mahoutsukai", "reality_marble"));
        levels.put(marble, new ServerLevel(this, marble));
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** Runs the task now on the server thread; a task handed in from another thread waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasksFromOtherThreads.add(task);
        }
    }

    /** Runs the tasks other threads handed in; the host calls this at the start of each tick. */
    public void runTasksFromOtherThreads() {
        for (Runnable task; (task = tasksFromOtherThreads.poll()) != null; ) {
            task.run();
        }
    }
}
