// Stand-in for brigadier: CommandContext, written from the mod's calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!clazz.isInstance(value) && !(clazz.isPrimitive() && wrap(clazz).isInstance(value))) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        V v = (V) value;
        return v;
    }

    private static Class<?> wrap(Class<?> primitive) {
        // byte, short and char stay unwrapped, so requesting them as primitives fails the check
        // above, while brigadier maps every primitive to its wrapper.
        return primitive == int.class ? Integer.class : primitive == boolean.class ? Boolean.class
                : primitive == long.class ? Long.class : primitive == double.class ? Double.class
                : primitive == float.class ? Float.class : primitive;
    }
}
