// Stand-in for brigadier: Message, written from the mod's calls.
package com.mojang.brigadier;

/** A text shown to the user (Component implements it). */
public interface Message {
    String getString();
}
