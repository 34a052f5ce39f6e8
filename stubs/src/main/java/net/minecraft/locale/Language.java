// Stand-in for Minecraft 1.20.1: Language, written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;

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
        Set<String> names = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        // Find the file names: walk every class path root (directory or jar).
        Set<String> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry).getAbsolutePath());
            }
        }
        try {
            for (Enumeration<URL> e = loader.getResources("assets"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                if (url.getProtocol().equals("file")) {
                    roots.add(new File(url.toURI()).getParentFile().getAbsolutePath());
                } else if (url.getProtocol().equals("jar")) {
                    String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                    roots.add(new File(new URL(file).toURI()).getAbsolutePath());
                }
            }
        } catch (Exception ignored) {
            // the class path walk below still runs
        }
        for (String root : roots) {
            collect(new File(root), names);
        }
        // Read every copy of each name through the class loader (so a loader's own roots count too).
        for (String name : names) {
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

    private static void collect(File root, Set<String> names) {
        if (root.isDirectory()) {
            Path assets = root.toPath().resolve("assets");
            if (!Files.isDirectory(assets)) {
                return;
            }
            try (Stream<Path> dirs = Files.list(assets)) {
                dirs.forEach(ns -> {
                    if (Files.isRegularFile(ns.resolve("lang/en_us.json"))) {
                        names.add("assets/" + ns.getFileName() + "/lang/en_us.json");
                    }
                });
            } catch (IOException ignored) {
                // unreadable folder: nothing from it
            }
        } else if (root.isFile() && root.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(root)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (LANG_FILE.matcher(name).matches()) {
                        names.add(name);
                    }
                }
            } catch (IOException ignored) {
                // not a readable jar
            }
        }
    }
}
