/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.core;

/** How the server shows and stores a configuration field. */
public enum AdapterParameterDataType {
    STRING,
    ARRAY
}
