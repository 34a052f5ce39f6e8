// Stand-in for Minecraft 1.20.1: I18n, written from the mod's calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    /** get: the en_us translation of key (or the key itself), formatted with args */
    public static String m_118938_(String key, Object... args) {
        return Language.format(Language.get(key), args);
    }
}
