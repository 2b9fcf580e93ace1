/*
 * Builds a StateFlow whose values come from the read lambda, running in the kernel context derived
 * from the caller's scope, and first rejects Entity value types so callers expose a snapshot type
 * instead.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.reflect.KClass

@PublishedApi
internal fun <T : Any> createRhizomeStateFlowInScope(
  scope: CoroutineScope,
  valueClass: KClass<*>,
  read: () -> T,
): StateFlow<T> {
  requireNonEntityType(valueClass)
  return RhizomeStateFlow<T?>(scope.coroutineContext.kernelCoroutineContext(), read) as StateFlow<T>
}

private fun requireNonEntityType(valueClass: KClass<*>) {
  // isAssignableFrom also rejects any subtype of Entity, and failure throws
  // IllegalArgumentException.
  require(!Entity::class.java.isAssignableFrom(valueClass.java)) {
    "rhizomeStateFlow cannot use Entity as its value type: ${valueClass.qualifiedName}; Create a snapshot of the entity by using another type"
  }
}
