// Stand-in for Minecraft 1.20.1: CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: the entity (may be null for the console), the server, a permission level
 * (0..4) and where feedback goes (output gets each message and whether it is an error).
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final BiConsumer<Component, Boolean> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel,
                              BiConsumer<Component, Boolean> output) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity: null for the console. */
    public Entity m_81373_() {
        return entity;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    /** sendSuccess: feedback to the source (single player: no other operators to inform). */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get(), false);
    }

    /** sendFailure: an error shown to the source. */
    public void m_81352_(Component message) {
        output.accept(message, true);
    }
}
