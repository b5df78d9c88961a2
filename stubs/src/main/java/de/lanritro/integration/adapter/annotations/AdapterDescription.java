/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes an adapter class to the server. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
    String displayName();
    String category();
    String description();
    String version();
    Class<?> configurationBeanClass();
}
