// Stand-in for Minecraft 1.20.1: Language, written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ResourceScan;

/**
 * The en_us table: every assets/<namespace>/lang/en_us.json found on the class path (directories
 * and jars), read once with gson. Component.getString() and I18n use it.
 */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?)([a-zA-Z%])");
    private static volatile Map<String, String> table;

    private Language() {
    }

    /** The translation of key, or key itself when no lang file has it. */
    public static String get(String key) {
        return table().getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return table().containsKey(key);
    }

    /** Forgets the table, so the next lookup reads the lang files again. */
    public static void reload() {
        table = null;
    }

    /**
     * Formats a translated pattern: %s, %d (and other java conversions), %1$s positional
     * arguments and %%. Component arguments give their getString(); a missing argument prints as
     * empty text.
     */
    public static String format(String pattern, Object[] args) {
        if (args == null || pattern.indexOf('%') < 0) {
            return pattern;
        }
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            String conv = m.group(3);
            if (conv.equals("%")) {
                sb.append('%');
                continue;
            }
            if (conv.equals("n")) {
                sb.append('\n');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                continue;
            }
            Object arg = args[index];
            if (arg instanceof Component c) {
                arg = c.getString();
            }
            String spec = "%" + m.group(2) + conv;
            try {
                sb.append(String.format(java.util.Locale.ROOT, spec, arg));
            } catch (java.util.IllegalFormatException e) {
                sb.append(arg);
            }
        }
        sb.append(pattern.substring(last));
        return sb.toString();
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (Language.class) {
                if (table == null) {
                    table = load();
                }
                t = table;
            }
        }
        return t;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader loader = ResourceScan.loader();
        for (String name : ResourceScan.find("assets", LANG_FILE)) {
            // every copy of the name, in class path order (a later file overrides a key)
            try {
                for (Enumeration<URL> e = loader.getResources(name); e.hasMoreElements(); ) {
                    try (InputStream in = e.nextElement().openStream();
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            out.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Language] could not read " + name + ": " + e);
            }
        }
        return out;
    }
}
