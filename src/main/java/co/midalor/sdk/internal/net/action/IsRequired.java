package co.midalor.sdk.internal.net.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request entity field that must be filled before the request is sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsRequired {

    /**
     * How a required field is checked: as a plain string, or as a date month or year.
     */
    enum Type {
        STRING, DATE_MONTH, DATE_YEAR
    }

    /**
     * Set false to keep the annotation but treat the field as optional.
     */
    boolean value() default true;

    Type type() default Type.STRING;
}
