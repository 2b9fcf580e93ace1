/*
 * Drops the false values of an upstream Boolean flow and passes the true ones to the collector
 * through UserRequestScanCollector.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserRequestScanFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		upstream.collect(UserRequestScanCollector(collector))
	}
}
