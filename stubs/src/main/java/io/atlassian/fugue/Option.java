// Stand-in: a small replacement of fugue's Option with only the members this project calls.
package io.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Some value or none; an Option iterates over its value, if any. Options with equal values are
 * equal, and every none is equal to every other.
 */
public final class Option<A> implements Maybe<A>, Iterable<A> {
    private static final Option<Object> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value, "some(null)"));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    /**
     * none for null, some otherwise.
     */
    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    @Override
    public boolean isDefined() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public <B> B fold(Supplier<? extends B> ifNone, Function<? super A, ? extends B> ifSome) {
        return value == null ? ifNone.get() : ifSome.apply(value);
    }

    public void foreach(Consumer<? super A> effect) {
        if (value != null) {
            effect.accept(value);
        }
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return value == null ? none() : some(f.apply(value));
    }

    public Optional<A> toOptional() {
        return Optional.ofNullable(value);
    }

    @Override
    public Iterator<A> iterator() {
        return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option<?> other && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
