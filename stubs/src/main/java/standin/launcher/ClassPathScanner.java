// Stand-in host launcher: finds @Mod and @Mod.EventBusSubscriber classes by reading class files with ASM, as Forge's scan does.
package standin.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads the class files of the class path as bytes (no class is loaded; libraries, this launcher and the
 * mixin packages are skipped). Id-like string constants are collected from mod roots only (those holding
 * META-INF/mods.toml), with the dependencies their mods.toml names.
 */
public final class ClassPathScanner {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A class annotated @Mod (modId set) or @Mod.EventBusSubscriber (bus "FORGE" or "MOD"). */
    public record Found(String className, String modId, String bus) {
    }

    public final List<Found> mods = new ArrayList<>();
    public final List<Found> subscribers = new ArrayList<>();
    /** String constants of the mod classes that look like ids, "namespace:path". */
    public final Set<String> idLiterals = new LinkedHashSet<>();
    /** mod id -> the mod ids its mods.toml names as dependencies. */
    public final Map<String, Set<String>> dependencies = new HashMap<>();
    private boolean modRoot;

    public static ClassPathScanner scan() {
        ClassPathScanner scanner = new ClassPathScanner();
        // A root without mods.toml is still read for @Mod and subscriber annotations here; Forge
        // scans only mod files.
        for (Path root : roots()) {
            try {
                if (Files.isDirectory(root)) {
                    Path toml = root.resolve("META-INF/mods.toml");
                    scanner.modRoot = Files.isRegularFile(toml);
                    if (scanner.modRoot) {
                        scanner.readToml(Files.readString(toml));
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                            String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                            if (name.endsWith(".class") && !MixinAgent.skipped(name)) {
                                scanner.read(name, Files.readAllBytes(file));
                            }
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        JarEntry toml = jar.getJarEntry("META-INF/mods.toml");
                        scanner.modRoot = toml != null;
                        if (toml != null) {
                            try (InputStream in = jar.getInputStream(toml)) {
                                scanner.readToml(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                        for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (e.getName().endsWith(".class") && !MixinAgent.skipped(e.getName())) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    scanner.read(e.getName(), in.readAllBytes());
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("[launcher] could not scan " + root + ": " + e);
            }
        }
        return scanner;
    }

    /** Class-path entries, following jars' Class-Path attributes (Surefire passes its class path in one). */
    static Set<Path> roots() {
        Set<Path> all = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                collect(Path.of(entry).toAbsolutePath().normalize(), all);
            }
        }
        return all;
    }

    /** [[dependencies.<owner>]] blocks: owner depends on each modId named in its block. */
    private void readToml(String toml) {
        // Only the first modId in each block is read, and a block's text stops at its next '[',
        // such as one opening a versionRange; Forge reads the file as full TOML.
        Matcher m = Pattern.compile("\\[\\[dependencies\\.([\\w-]+)]]([^\\[]*)").matcher(toml);
        while (m.find()) {
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([\\w-]+)\"").matcher(m.group(2));
            if (id.find()) {
                dependencies.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(id.group(1));
            }
        }
    }

    private static void collect(Path path, Set<Path> seen) {
        if (!Files.exists(path) || !seen.add(path) || Files.isDirectory(path)) {
            return;
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) {
                for (String ref : classPath.trim().split("\\s+")) {
                    try {
                        URL url = new URL(path.toUri().toURL(), ref);
                        if ("file".equals(url.getProtocol())) {
                            collect(Path.of(url.toURI()).normalize(), seen);
                        }
                    } catch (Exception e) {
                        // not a file: nothing to scan
                    }
                }
            }
        } catch (IOException e) {
            // not a jar
        }
    }

    private static boolean inMixinPackage(String internalName) {
        for (String pkg : MixinAgent.MIXIN_PACKAGES) {
            if (internalName.startsWith(pkg + "/")) {
                return true;
            }
        }
        return internalName.contains("/mixin/");
    }

    private void read(String fileName, byte[] bytes) {
        String internal = fileName.substring(0, fileName.length() - ".class".length());
        if (inMixinPackage(internal) || internal.endsWith("module-info") || internal.endsWith("package-info")) {
            return;
        }
        String className = internal.replace('/', '.');
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                mods.add(new Found(className, String.valueOf(value), null));
                            }
                        }
                    };
                }
                if (SUBSCRIBER.equals(descriptor)) {
                    String[] bus = {"FORGE"};
                    String[] modId = {""};
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            // The value attribute, the sides to load on, is not read, so a
                            // subscriber limited to one side is still found; Forge loads it only
                            // on a listed side.
                            if ("modid".equals(name)) {
                                modId[0] = String.valueOf(value);
                            }
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            if ("bus".equals(name)) {
                                bus[0] = value;
                            }
                        }

                        @Override
                        public void visitEnd() {
                            subscribers.add(new Found(className, modId[0], bus[0]));
                        }
                    };
                }
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        if (modRoot && value instanceof String s && s.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
                            idLiterals.add(s);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_FRAMES);
    }
}
