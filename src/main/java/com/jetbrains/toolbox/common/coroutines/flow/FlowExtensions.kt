/*
 * Helpers that compare each emitted value with the one before it, starting from a caller-supplied
 * initial value.
 */
@file:JvmName("FlowExtensionsKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (old: T, new: T) -> Unit) {
    var previous = initial
    collect { current ->
        operation(previous, current)
        previous = current
    }
}


suspend fun <T> Flow<T>.filterChanged(initial: T, predicate: suspend (old: T, new: T) -> Boolean): Flow<T> {
    var previous = initial
    return filter { newValue ->
        predicate(previous, newValue).also {
            // previous advances even when the predicate rejects newValue, so each comparison uses
            // the immediately preceding emission.
            previous = newValue
        }
    }
}
