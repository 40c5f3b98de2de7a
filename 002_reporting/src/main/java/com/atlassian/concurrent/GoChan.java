package com.atlassian.concurrent;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * A closable channel from one producer thread to one consumer: items come out in the order they
 * were sent, and the reader stops at close.
 */
public class GoChan<T> implements GoChanReader<T> {
    /**
     * An empty Optional marks the close.
     */
    private final BlockingQueue<Optional<T>> queue = new LinkedBlockingQueue<>();

    public void send(T item) throws InterruptedException {
        queue.put(Optional.of(item));
    }

    public void close() {
        queue.add(Optional.empty());
    }

    @Override
    public void forEach(Consumer<? super T> consumer) throws InterruptedException {
        for (Optional<T> item = queue.take(); item.isPresent(); item = queue.take()) {
            consumer.accept(item.get());
        }
    }
}
