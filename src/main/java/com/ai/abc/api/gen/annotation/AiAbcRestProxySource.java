/*
 * Memberless marker for type declarations; source retention keeps it out of class files and
 * runtime reflection.
 */
package com.ai.abc.api.gen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface AiAbcRestProxySource {
}
