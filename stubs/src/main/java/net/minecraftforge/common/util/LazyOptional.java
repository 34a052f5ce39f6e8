// Stand-in for Forge 47: LazyOptional, written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** A value made on first use by its supplier, or none; invalidate() drops it for good. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T value;
    private boolean resolved;
    private boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /**
     * Nothing here is synchronized, unlike Forge, which calls the supplier under a lock on first
     * resolve.
     */
    private T get() {
        if (!valid || supplier == null) {
            return null;
        }
        if (!resolved) {
            value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("Supplier should not return null value");
            }
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() {
        return get() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T current = get();
        if (current != null) {
            consumer.accept(current);
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return Optional.ofNullable(get()).map(mapper);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(get());
    }

    public T orElse(T other) {
        T current = get();
        return current != null ? current : other;
    }

    /**
     * Only the valid flag is cleared here; this stub keeps no listeners, whereas Forge's
     * invalidate also notifies those added through addListener.
     */
    public void invalidate() {
        if (this != EMPTY) {
            valid = false;
        }
    }
}
