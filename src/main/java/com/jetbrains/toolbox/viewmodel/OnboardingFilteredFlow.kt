/*
 * Wraps a Boolean flow so that collectors receive only its true values, filtered by
 * OnboardingFilteredCollector.
 */
package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnboardingFilteredFlow(
    private val flow: Flow<Boolean>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(OnboardingFilteredCollector(collector))
    }
}
