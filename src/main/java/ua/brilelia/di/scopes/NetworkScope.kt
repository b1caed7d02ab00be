/*
 * Declares a runtime-retained javax.inject scope annotation; bindings marked with it share their
 * component's lifetime.
 */
package ua.brilelia.di.scopes

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class NetworkScope
