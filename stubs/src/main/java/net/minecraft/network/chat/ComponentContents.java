// Stand-in for Minecraft 1.20.1: ComponentContents, written from the mod's calls.
package net.minecraft.network.chat;

/** What a component says by itself, before its siblings. */
public interface ComponentContents {
    ComponentContents EMPTY = () -> "";

    /** The text of this part alone (translated for translatable contents). */
    String text();
}
