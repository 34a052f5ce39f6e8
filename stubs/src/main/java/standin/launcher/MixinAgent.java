// Stand-in host launcher: java agent that applies the mod's mixins (sponge-mixin) as classes load, as Forge does.
package standin.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    /** Classes of these packages are never handed to mixin (JDK, libraries, mixin itself, this launcher). */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "com/google/", "org/slf4j/", "org/joml/", "org/lwjgl/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
        "org/apache/maven/", "standin/launcher/"
    };

    static volatile boolean active;
    static final List<String> CONFIGS = new ArrayList<>();
    static final List<String> MIXIN_PACKAGES = new ArrayList<>();
    /** Kept here: mixin forgets its pending configs once it has selected them. */
    static final List<Config> CONFIG_OBJECTS = new ArrayList<>();
    static final List<Throwable> ERRORS = new ArrayList<>();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        start(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        start(inst);
    }

    private static synchronized void start(Instrumentation inst) {
        if (active) {
            return;
        }
        MixinBootstrap.init();
        if (!(MixinService.getService() instanceof StandinMixinService service)) {
            throw new IllegalStateException("mixin picked service " + MixinService.getService().getName()
                + " instead of the stand-in one; is META-INF/services of the stubs on the class path?");
        }
        for (String config : findConfigs()) {
            org.spongepowered.asm.mixin.Mixins.addConfiguration(config);
            CONFIGS.add(config);
        }
        service.enterDefaultPhase();
        // One process plays both sides, so the configs' "client" lists apply too.
        for (Phase phase : new Phase[] {Phase.PREINIT, Phase.INIT, Phase.DEFAULT}) {
            MixinEnvironment.getEnvironment(phase).setSide(Side.CLIENT);
        }
        CONFIG_OBJECTS.addAll(org.spongepowered.asm.mixin.Mixins.getConfigs());
        for (Config config : CONFIG_OBJECTS) {
            String pkg = config.getConfig().getMixinPackage();
            if (pkg != null && !pkg.isEmpty()) {
                MIXIN_PACKAGES.add(pkg.replace('.', '/'));
            }
        }
        IMixinTransformer transformer = service.transformer();
        inst.addTransformer(new Transformer(transformer), false);
        active = true;
        System.err.println("[mixin-agent] active; configs " + CONFIGS + ", mixin packages " + MIXIN_PACKAGES);
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Transformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                                byte[] bytes) {
            if (loader == null || className == null || redefined != null || skipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM swallows a transformer's exceptions: print and keep them.
                synchronized (ERRORS) {
                    ERRORS.add(t);
                }
                System.err.println("[mixin-agent] mixin failed on " + name + ": " + t);
                t.printStackTrace();
                return null;
            }
        }
    }

    static boolean skipped(String internalName) {
        for (String prefix : SKIPPED) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        for (String pkg : MIXIN_PACKAGES) {
            if (internalName.startsWith(pkg + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mixin configs of the class path: those named by a jar's "MixinConfigs" manifest attribute and every
     * "*.mixins.json" at the root of a class-path directory or jar (following jars' Class-Path attributes,
     * as Surefire passes its class path through one).
     */
    static Set<String> findConfigs() {
        Set<String> found = new LinkedHashSet<>();
        try {
            Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources(JarFile.MANIFEST_NAME);
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    addNamed(found, new Manifest(in).getMainAttributes().getValue("MixinConfigs"));
                }
            }
        } catch (IOException e) {
            System.err.println("[mixin-agent] could not read manifests: " + e);
        }
        Set<Path> seen = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                scan(Path.of(entry).toAbsolutePath().normalize(), seen, found);
            }
        }
        return found;
    }

    private static void addNamed(Set<String> found, String names) {
        if (names != null) {
            for (String name : names.split(",")) {
                if (!name.isBlank()) {
                    found.add(name.trim());
                }
            }
        }
    }

    /**
     * Here any *.mixins.json at the root of a class-path directory or jar counts as a config.
     * Forge does not take a file as a config by its name alone; it reads the configs that mod
     * metadata names, such as a jar's MixinConfigs manifest attribute.
     */
    private static void scan(Path path, Set<Path> seen, Set<String> found) {
        if (!seen.add(path)) {
            return;
        }
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.list(path)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).sorted()
                    .forEach(found::add);
            } catch (IOException e) {
                System.err.println("[mixin-agent] could not list " + path + ": " + e);
            }
        } else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(path.toFile())) {
                for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                    if (!e.isDirectory() && e.getName().indexOf('/') < 0 && e.getName().endsWith(".mixins.json")) {
                        found.add(e.getName());
                    }
                }
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (classPath != null) {
                    for (String ref : classPath.trim().split("\\s+")) {
                        try {
                            URL url = new URL(path.toUri().toURL(), ref);
                            if ("file".equals(url.getProtocol())) {
                                scan(Path.of(url.toURI()).normalize(), seen, found);
                            }
                        } catch (Exception e) {
                            // a Class-Path entry that is no file: nothing to scan
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("[mixin-agent] could not read " + path + ": " + e);
            }
        }
    }
}
