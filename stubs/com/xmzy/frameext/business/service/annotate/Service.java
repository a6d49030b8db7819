/*
 * Stand-in for the outside web framework (com.xmzy): marks a business service and names it.
 */
package com.xmzy.frameext.business.service.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	String name();

	String description() default "";
}
