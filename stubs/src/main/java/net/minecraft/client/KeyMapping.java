// Stand-in for Minecraft 1.20.1: KeyMapping, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/**
 * A named key. The launcher presses it with setDown(true) / setDown(false); each press counts one
 * click for m_90859_ (consumeClick), and m_90857_ (isDown) reads the held state.
 */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String name() {
        return name;
    }

    public int defaultKey() {
        return defaultKey;
    }

    public String category() {
        return category;
    }

    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** getTranslatedKeyMessage: the bound key's name, e.g. "R" or "Left Shift" */
    public Component m_90863_() {
        return Component.m_237113_(keyName(defaultKey));
    }

    static String keyName(int key) {
        if ((key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9')) return String.valueOf((char) key);
        return switch (key) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 344 -> "Right Shift";
            default -> "Key " + key;
        };
    }

    @Override
    public String toString() {
        return name + " [" + keyName(defaultKey) + "]";
    }
}
