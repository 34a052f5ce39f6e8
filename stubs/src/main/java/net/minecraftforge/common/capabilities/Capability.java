// Stand-in for Forge 47: Capability, written from the mod's calls (ScrollMahouProvider.MAHOU).
package net.minecraftforge.common.capabilities;

/** A named key for data attached to a game object (an item stack, an entity ...). */
public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
