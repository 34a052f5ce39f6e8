// Stand-in for Minecraft 1.20.1: Holder, written from the mod's calls.
package net.minecraft.core;

/** Holds one registered value. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }
    }
}
