/*
 * Maps each settings value to its browser-integration flag and forwards that Boolean downstream.
 */
package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

class BrowserIntegrationCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values must be SelfSettings, or the cast throws ClassCastException.
        downstream.emit((value as SelfSettings).internal.browserIntegration)
    }
}
