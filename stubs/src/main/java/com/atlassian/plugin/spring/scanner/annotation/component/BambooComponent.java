/*
 * Stand-in for the host's API: the spring scanner's product component annotation. The example host's
 * scanner creates the classes carrying it when that product runs.
 */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PARAMETER})
public @interface BambooComponent {
}
