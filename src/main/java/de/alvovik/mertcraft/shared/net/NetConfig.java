package de.alvovik.mertcraft.shared.net;

public final class NetConfig {
    /** How long a connect may stay pending, in milliseconds. */
    public static final long CONNECTING_TIMEOUT = 5000;

    /**
     * This class holds constants only and cannot be instantiated.
     */
    private NetConfig() {}
}
