// Stand-in helper for Minecraft 1.20.1 (no game class): finds resources on the class path by name pattern.
package net.minecraft.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The game lists its resource packs; here every class path root (folders and jars, from
 * java.class.path and from the loader's own "assets"/"data" folders) is walked for names that
 * match a pattern, e.g. assets/[^/]+/lang/en_us\.json. Read the found names with
 * ClassLoader.getResources.
 */
public final class ResourceScan {
    private ResourceScan() {
    }

    public static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ResourceScan.class.getClassLoader();
    }

    /** Names (with '/' separators) of the resources under top whose path matches pattern. */
    public static Set<String> find(String top, Pattern pattern) {
        Set<File> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry).getAbsoluteFile());
            }
        }
        try {
            for (Enumeration<URL> e = loader().getResources(top); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                if (url.getProtocol().equals("file")) {
                    roots.add(new File(url.toURI()).getParentFile().getAbsoluteFile());
                } else if (url.getProtocol().equals("jar")) {
                    String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                    roots.add(new File(new URL(file).toURI()).getAbsoluteFile());
                }
            }
        } catch (Exception ignored) {
            // the class path entries are still walked
        }
        Set<String> names = new LinkedHashSet<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                Path base = root.toPath();
                Path dir = base.resolve(top);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile)
                            .map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(n -> pattern.matcher(n).matches())
                            .forEach(names::add);
                } catch (IOException ignored) {
                    // unreadable folder: nothing from it
                }
            } else if (root.isFile() && root.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root)) {
                    jar.stream().map(e -> e.getName()).filter(n -> pattern.matcher(n).matches()).forEach(names::add);
                } catch (IOException ignored) {
                    // not a readable jar
                }
            }
        }
        return names;
    }
}
