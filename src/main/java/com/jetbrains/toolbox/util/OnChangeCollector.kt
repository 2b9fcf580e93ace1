package com.jetbrains.toolbox.util

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class OnChangeCollector<T, R>(private val operation: suspend (T?, T?) -> R, private val previous: Ref.ObjectRef<T?>) : FlowCollector<T> {

    // Hands the previous and the new value to the operation, then remembers the new one.
    override suspend fun emit(value: T) {
        operation(previous.element, value)
        previous.element = value
    }
}
