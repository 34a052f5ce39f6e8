// Stand-in for Mahou Tsukai: IScrollMahou, written from the mod's calls.
package stepsword.mahoutsukai.capability.scrollmahou;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Per-stack scroll data: who cast it and what the scroll stores. */
public interface IScrollMahou {
    UUID getCasterUUID();

    void setCasterUUID(UUID uuid);

    String getCasterName();

    void setCasterName(String name);

    CompoundTag getSpellStorage();

    void setSpellStorage(CompoundTag storage);
}
