/*
 * Unchecked error that carries only a message, raised by the network classes.
 */
package de.alvovik.mertcraft.shared.net;

public class NetException extends RuntimeException {
    public NetException(String message) {
        super(message);
    }
}
