// Stand-in for Mahou Tsukai: ScrollMahou (the plain IScrollMahou), written from the mod's calls.
package stepsword.mahoutsukai.capability.scrollmahou;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class ScrollMahou implements IScrollMahou {
    private UUID casterUUID;
    private String casterName = "";
    private CompoundTag spellStorage = new CompoundTag();

    @Override
    public UUID getCasterUUID() {
        return casterUUID;
    }

    @Override
    public void setCasterUUID(UUID uuid) {
        this.casterUUID = uuid;
    }

    @Override
    public String getCasterName() {
        return casterName;
    }

    @Override
    public void setCasterName(String name) {
        this.casterName = name;
    }

    @Override
    public CompoundTag getSpellStorage() {
        return spellStorage;
    }

    @Override
    public void setSpellStorage(CompoundTag storage) {
        this.spellStorage = storage == null ? new CompoundTag() : storage;
    }
}
