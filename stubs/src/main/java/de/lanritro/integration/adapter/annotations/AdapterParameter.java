/* Stand-in for the integration server SDK, which cannot be had here: only the members the adapter uses. */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a configuration bean field that the server fills from the adapter's settings. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    String displayName();
    AdapterParameterDataType dataType();
    String description();
    boolean optional();
    String defaultValue() default "";
}
