/*
 * Forwards only true values downstream and drops every false emission.
 */
package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class OnboardingFilteredCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Repeated true values are each forwarded, since nothing here removes duplicates.
            collector.emit(value)
        }
    }

}
