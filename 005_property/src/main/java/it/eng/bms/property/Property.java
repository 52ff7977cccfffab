/*
 * Field annotation read at runtime by getPropertiesAsBean.
 */
package it.eng.bms.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotazione per property
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Property {
	// Only an absent key fails; an empty value passes.
	boolean mandatory() default false;
	
	// Applied when the value is absent or empty; an empty default means none.
	String defaultValue() default "";
}
