/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The values a configuration field may take. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AllowedPropertiesValue {
    AllowedPropertyValue[] value();
}
