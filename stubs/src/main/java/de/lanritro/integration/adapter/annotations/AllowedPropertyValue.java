/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One allowed value of a configuration field, with the name shown for it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
    String displayName();
    String value();
}
