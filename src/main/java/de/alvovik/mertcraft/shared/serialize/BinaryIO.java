/*
 * The one charset constant, UTF-8, for converting text to and from bytes.
 */
package de.alvovik.mertcraft.shared.serialize;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class BinaryIO {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private BinaryIO() {}
}
