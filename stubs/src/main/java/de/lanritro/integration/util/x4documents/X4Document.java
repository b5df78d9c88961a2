/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A document passed between the server and an adapter: its bytes, with their charset and content type. */
public class X4Document {

    private final byte[] content;
    private final String charset;
    private final String contentType;

    X4Document(byte[] content, String charset, String contentType) {
        this.content = content;
        this.charset = charset;
        this.contentType = contentType;
    }

    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content);
    }
}
