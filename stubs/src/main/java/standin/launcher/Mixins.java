// Stand-in host launcher: checks that the mixin agent runs, for the launcher's main and the tests.
package standin.launcher;

import java.util.List;

import org.spongepowered.asm.mixin.transformer.Config;

public final class Mixins {
    private Mixins() {
    }

    /** True when the program was started with -javaagent:&lt;stubs jar&gt; and mixin is bootstrapped. */
    public static boolean isActive() {
        return MixinAgent.active;
    }

    /** Fails fast, with how to fix it, when the mixin agent is not running. */
    public static void requireAgent() {
        if (!isActive()) {
            throw new IllegalStateException("The mixin agent is not active, so the mod's mixins would not apply. "
                + "Start java with -javaagent:<path to the stubs jar> (the jar's manifest names "
                + MixinAgent.class.getName() + " as Premain-Class), with sponge-mixin and ASM on the class path.");
        }
    }

    /** The mixin config resources the agent found and added, e.g. mahouisekai.mixins.json. */
    public static List<String> configs() {
        return List.copyOf(MixinAgent.CONFIGS);
    }

    /**
     * Loads (without initialising) every class the configs' mixins target, so that all mixins are applied now
     * and a failing one shows at the start; returns the errors so far (empty when all applied).
     */
    public static List<Throwable> applyAll() {
        requireAgent();
        for (Config config : MixinAgent.CONFIG_OBJECTS) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    synchronized (MixinAgent.ERRORS) {
                        MixinAgent.ERRORS.add(e);
                    }
                    System.err.println("[mixin-agent] could not load mixin target " + target + ": " + e);
                }
            }
        }
        return errors();
    }

    /** Exceptions mixin threw while transforming classes (printed when they happened). */
    public static List<Throwable> errors() {
        synchronized (MixinAgent.ERRORS) {
            return List.copyOf(MixinAgent.ERRORS);
        }
    }
}
