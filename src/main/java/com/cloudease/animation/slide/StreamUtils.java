/*
 * Reads a stream to its end and closes it, even when reading throws.
 */
package com.cloudease.animation.slide;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static byte[] readBytes(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
