/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.server.license;

/** What the server does when an adapter's licence is missing. */
public enum Reaction {
    Log
}
