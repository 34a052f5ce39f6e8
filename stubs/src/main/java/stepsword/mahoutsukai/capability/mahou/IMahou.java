// Stand-in for Mahou Tsukai: IMahou, written from the mod's calls.
package stepsword.mahoutsukai.capability.mahou;

import net.minecraft.core.BlockPos;

public interface IMahou {
    int getMaxMana();

    void setMaxMana(int maxMana);

    int getStoredMana();

    void setStoredMana(int storedMana);

    BlockPos getPlayerSavedSpawn();

    void setPlayerSavedSpawn(BlockPos pos);

    String getPlayerOldDimension();

    void setPlayerOldDimension(String dimension);

    boolean getFaeSpawn();

    void setFaeSpawn(boolean faeSpawn);
}
