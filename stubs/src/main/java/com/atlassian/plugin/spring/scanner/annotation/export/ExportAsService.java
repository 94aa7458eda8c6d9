/*
 * Stand-in for the host's API: the spring scanner's export annotation. The example host hands out a
 * bean carrying it under the named interfaces, or under all of the bean's interfaces when none is
 * named.
 */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    Class<?>[] value() default {};
}
