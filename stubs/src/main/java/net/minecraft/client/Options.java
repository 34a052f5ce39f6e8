// Stand-in for Minecraft 1.20.1: Options, written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** hideGui */
    public boolean f_92062_;
    /** keyShift (sneak, left shift) */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    /** Every key the game knows: the vanilla ones here plus those registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92090_));
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** Finds a key by its full name ("key.mahouisekai.cast_magic") or by the part after the last dot ("cast_magic"). */
    public KeyMapping findKey(String name) {
        for (KeyMapping key : keyMappings) {
            if (key.name().equals(name)) return key;
        }
        for (KeyMapping key : keyMappings) {
            if (key.name().endsWith("." + name)) return key;
        }
        return null;
    }
}
