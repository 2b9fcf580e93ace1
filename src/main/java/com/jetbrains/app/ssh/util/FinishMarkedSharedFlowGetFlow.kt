package com.jetbrains.app.ssh.util

import kotlinx.coroutines.flow.FlowCollector

// Emits the value of a Next element; returns false on the finish marker so that transformWhile stops.
public suspend fun FlowCollector<Any?>.emitNextElement(element: FinishMarkedSharedFlow.Element): Boolean {
    // Any element other than Next counts as the finish marker.
    return if (element is FinishMarkedSharedFlow.Element.Next) {
        emit(element.value)
        true
    } else {
        false
    }
}
