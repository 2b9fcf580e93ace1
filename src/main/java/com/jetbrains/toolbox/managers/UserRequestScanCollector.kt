package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the true values.
class UserRequestScanCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		// A false value ends here with nothing emitted, so downstream never sees it.
		if (value) {
			downstream.emit(value)
		}
	}
}
