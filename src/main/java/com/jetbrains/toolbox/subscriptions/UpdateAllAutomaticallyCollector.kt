/*
 * Turns each emitted settings object into its tools' update-all-automatically flag and passes that
 * flag on to the wrapped collector.
 */
package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateAllAutomaticallyCollector<T : SelfSettings>(private val collector: FlowCollector<Boolean?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Suspends until the wrapped collector has taken the flag.
        collector.emit(value.tools.updateAllAutomatically)
    }
}
