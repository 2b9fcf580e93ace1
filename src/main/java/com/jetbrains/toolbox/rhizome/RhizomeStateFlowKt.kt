@file:JvmName("RhizomeStateFlowKt")

package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.Entity
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Obtains a [StateFlow] that represents the value obtained by evaluating [read] query,
 * after waiting for the kernel to be initialized
 */
suspend inline fun <reified T> rhizomeStateFlow(noinline read: () -> T): StateFlow<T> =
  createRhizomeStateFlowAwaitingKernel(T::class, read)

/**
 * Variant of [rhizomeStateFlow] when you don't need to await for a kernel being up.
 * It should be used only when the kernel is guaranteed to already be ready
 */
inline fun <reified T> rhizomeStateFlow(scope: CoroutineScope, noinline read: () -> T): StateFlow<T> =
  createRhizomeStateFlowInScope(scope, T::class, read)

@PublishedApi
internal suspend fun <T> createRhizomeStateFlowAwaitingKernel(
  valueClass: KClass<*>,
  read: () -> T
): StateFlow<T> {
  // Any Entity class or subtype is rejected, so queries must map entities to a separate snapshot
  // type.
  requireNonEntityType(valueClass)
  // Suspends until RhizomeStateFlowFactory.init has completed the deferred.
  return RhizomeStateFlow(
    RhizomeStateFlowFactory.kernelCoroutineContext.await(),
    read
  )
}

/**
 * Variant of [rhizomeStateFlow] when you don't need to await for a kernel being up.
 * It should be used only when the kernel is guaranteed to already be ready
 */
@PublishedApi
internal fun <T> createRhizomeStateFlowInScope(
  scope: CoroutineScope,
  valueClass: KClass<*>,
  read: () -> T
): StateFlow<T> {
  requireNonEntityType(valueClass)
  // The kernel comes from the scope's context right away, with no waiting for init.
  return RhizomeStateFlow(
    kernelCoroutineContext = scope.coroutineContext.kernelCoroutineContext(),
    read
  )
}

private fun requireNonEntityType(valueClass: KClass<*>) {
  require(!Entity::class.java.isAssignableFrom(valueClass.java)) {
    "rhizomeStateFlow cannot use Entity as its value type: ${valueClass.qualifiedName}; " +
      "Create a snapshot of the entity by using another type"
  }
}
