package com.atlassian.concurrent;

import java.util.function.Consumer;

/**
 * The reading end of a GoChan.
 */
public interface GoChanReader<T> {
    /**
     * Takes each item in the order sent, waiting for the next, until the channel is closed.
     */
    void forEach(Consumer<? super T> consumer) throws InterruptedException;
}
