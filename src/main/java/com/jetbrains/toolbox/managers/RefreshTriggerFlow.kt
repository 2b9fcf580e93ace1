/*
 * Lets collectors see only the true values of an upstream Boolean flow by wrapping each collector
 * in RefreshTriggerCollector.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshTriggerFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		upstream.collect(RefreshTriggerCollector(collector))
	}
}
