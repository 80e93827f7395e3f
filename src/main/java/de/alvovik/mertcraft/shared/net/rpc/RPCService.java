package de.alvovik.mertcraft.shared.net.rpc;

import de.alvovik.mertcraft.shared.net.NetConnection;

import java.lang.reflect.ParameterizedType;

/**
 * A named call from one peer to the other, taking an I and answering with an O; Void as O means
 * the call has no answer. What execute does is set per peer through its executor.
 */
public abstract class RPCService<I, O> {

    public interface Executor<I, O> {
        /** Handles a call; returns its answer, or null when there is none to send. */
        DelayedResponse<O> invoke(NetConnection target, I param);
    }

    /** Sends the call to the peer; the response completes when the peer's answer arrives. */
    public static class RemoteExecutor<I, O> implements Executor<I, O> {
        /**
         * setExecutor sets this, not the constructor.
         */
        private RPCService<I, O> service;

        @Override
        public DelayedResponse<O> invoke(NetConnection target, I param) {
            return service.handler.call(target, service, param);
        }
    }

    /**
     * RPCHandler.register sets this to the registration index.
     */
    int id;
    RPCHandler handler;
    Executor<I, O> executor;

    /**
     * The executor is null until setExecutor, so one must be installed before execute.
     */
    public DelayedResponse<O> execute(NetConnection connection, I param) {
        return executor.invoke(connection, param);
    }

    void setExecutor(Executor<I, O> executor) {
        // A RemoteExecutor is bound to the service it is installed on.
        if (executor instanceof RemoteExecutor<I, O> remote) remote.service = this;
        this.executor = executor;
    }

    /** Whether the peer answers this service's calls, read from the O that the subclass names. */
    private final boolean answered =
            ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1] != Void.class;

    /**
     * Subclasses must extend RPCService directly with concrete type arguments, because the
     * answered field reads the immediate generic superclass.
     */
    boolean hasAnswer() {
        return answered;
    }
}
