/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Makes documents. The stream is read whole at once, so the caller may close it right after. */
public final class X4DocumentFactory {

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(InputStream content, String charset, String contentType) {
        try {
            return new X4Document(content.readAllBytes(), charset, contentType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
