// Stand-in for Minecraft 1.20.1: LiteralContents, written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Plain text. */
public record LiteralContents(String text) implements ComponentContents {
}
