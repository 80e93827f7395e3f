package de.alvovik.mertcraft.shared.net.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * The answer to a call that may come later; whoever waits polls isDone or adds a callback.
 */
public class DelayedResponse<T> {
    @Getter
    private boolean done;
    @Getter
    private T value;
    /**
     * There is no locking here, so complete and onComplete must run on the same thread.
     */
    private final List<Consumer<T>> callbacks = new ArrayList<>();

    /** A response that is complete from the start. */
    public static <T> DelayedResponse<T> of(T value) {
        DelayedResponse<T> response = new DelayedResponse<>();
        response.complete(value);
        return response;
    }

    public void complete(T value) {
        // A second complete is ignored, so the first value stays and no callback runs twice.
        if (done) return;
        this.value = value;
        this.done = true;
        for (Consumer<T> callback : callbacks) callback.accept(value);
        // Callbacks are dropped after running, so none is held after completion.
        callbacks.clear();
    }

    /** Runs the callback with the value once complete, at once if it already is. */
    public void onComplete(Consumer<T> callback) {
        if (done) callback.accept(value);
        else callbacks.add(callback);
    }
}
