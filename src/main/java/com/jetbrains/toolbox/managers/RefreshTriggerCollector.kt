package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the true values.
class RefreshTriggerCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		// The emit suspends until downstream finishes, which holds back the upstream.
		if (value) {
			downstream.emit(value)
		}
	}
}
