/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.core;

/** Thrown by an adapter operation that failed. */
public class AdapterExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AdapterExecutionException(String message) {
        super(message);
    }

    public AdapterExecutionException(Throwable cause) {
        super(cause);
    }
}
