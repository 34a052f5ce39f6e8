// Stand-in for Mahou Tsukai: Mahou (the plain IMahou), written from the mod's calls.
package stepsword.mahoutsukai.capability.mahou;

import net.minecraft.core.BlockPos;
import stepsword.mahoutsukai.config.MTConfig;

public class Mahou implements IMahou {
    private int maxMana = MTConfig.STARTING_MAX_MANA;
    private int storedMana = MTConfig.STARTING_MAX_MANA;
    private BlockPos savedSpawn;
    private String oldDimension;
    private boolean faeSpawn;

    @Override
    public int getMaxMana() {
        return maxMana;
    }

    @Override
    public void setMaxMana(int maxMana) {
        this.maxMana = Math.max(0, Math.min(MTConfig.MAX_MANA_CAP, maxMana));
    }

    @Override
    public int getStoredMana() {
        return storedMana;
    }

    @Override
    public void setStoredMana(int storedMana) {
        this.storedMana = Math.max(0, storedMana);
    }

    @Override
    public BlockPos getPlayerSavedSpawn() {
        return savedSpawn;
    }

    @Override
    public void setPlayerSavedSpawn(BlockPos pos) {
        this.savedSpawn = pos;
    }

    @Override
    public String getPlayerOldDimension() {
        return oldDimension;
    }

    @Override
    public void setPlayerOldDimension(String dimension) {
        this.oldDimension = dimension;
    }

    @Override
    public boolean getFaeSpawn() {
        return faeSpawn;
    }

    @Override
    public void setFaeSpawn(boolean faeSpawn) {
        this.faeSpawn = faeSpawn;
    }
}
