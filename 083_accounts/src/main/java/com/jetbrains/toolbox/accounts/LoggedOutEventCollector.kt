package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector

// Passes only logout events on to the downstream collector
public class LoggedOutEventCollector(private val downstream: FlowCollector<Any>) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // All other values are dropped, so the downstream collector only receives logouts.
        if (value is AuthEvent.LoggedOut) {
            downstream.emit(value)
        }
    }
}
