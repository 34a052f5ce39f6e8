// Stand-in for Minecraft 1.20.1: ServerPlayerGameMode, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The player's game mode; changing it updates the player's abilities. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() { return gameModeForPlayer; }

    /** changeGameModeForPlayer: false when the mode is already the one asked for. */
    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        mode.m_46398_(player.m_150110_());
        return true;
    }
}
