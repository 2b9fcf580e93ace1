package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

class JavaPluginApiEnvironmentConnectable(private val wrapper: JavaPluginApiEnvironmentWrapper) : DevEnvironmentFeature.Connectable {
    // A timed-out wait counts as a failed connection.
    override suspend fun connect(): Boolean =
        if (wrapper.connect()) {
            withTimeoutOrNull(60.seconds) {
                // Reached only when wrapper.connect() returns true; a timeout yields null, which
                // compares unequal to true.
                wrapper.connectBlock()
            } == true
        } else {
            false
        }
}
