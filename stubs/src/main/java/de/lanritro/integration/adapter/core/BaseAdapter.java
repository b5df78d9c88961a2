/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.core;

/** Base of every adapter: the server fills the configuration bean before it calls an operation. */
public abstract class BaseAdapter {

    public abstract Object getConfigurationBean();
}
