// Stand-in: a small replacement of fugue's Suppliers with only the member this project calls.
package io.atlassian.fugue;

import java.util.function.Supplier;

public final class Suppliers {
    private Suppliers() {
    }

    /**
     * A supplier that calls the given one once, on its first get, and returns that result from
     * then on.
     */
    public static <A> Supplier<A> memoize(Supplier<A> supplier) {
        return new Supplier<A>() {
            private volatile boolean done;
            private A value;

            @Override
            public synchronized A get() {
                if (!done) {
                    value = supplier.get();
                    done = true;
                }
                return value;
            }
        };
    }
}
