@file:JvmMultifileClass
@file:JvmName("FlowExtensionsKt")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/**
 * Suspends until this flow holds a non-null value and returns it
 */
internal suspend fun <T> StateFlow<T?>.firstNotNull(): T {
  var result: T? = null
  // A StateFlow never completes, so collect returns only after take(1) receives the first non-null
  // value, which makes the !! below hold.
  dropWhile { it == null }.take(1).collect { result = it }
  return result!!
}

internal fun <T1, R> StateFlow<T1>.mapState(transform: (T1) -> R): StateFlow<R> {
  // transform runs for value reads and again for each emitted item, so it may run more than once
  // per source value.
  return DerivedStateFlow({ transform(value) }, map { transform(it) })
}

/**
 * Executes [operation] every time this flow changes
 */
internal suspend fun <T> StateFlow<T>.onChange(
  operation: suspend (old: T, current: T) -> Unit,
) {
  (this as Flow<T>).onChange(value, operation)
}
