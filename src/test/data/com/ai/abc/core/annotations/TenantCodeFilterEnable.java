// Stand-in for the framework's TenantCodeFilterEnable, which no registry serves: the tests compile
// the generated QueryImpl, which carries it.
package com.ai.abc.core.annotations;

/**
 * It has no elements, so the generated code compiles only if it uses the annotation bare.
 */
public @interface TenantCodeFilterEnable {
}
