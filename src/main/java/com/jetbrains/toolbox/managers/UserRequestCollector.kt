package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.flow.FlowCollector

// Maps each status to whether it is a refresh requested by the user.
class UserRequestCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ApplicationsRefreshStatus> {
	override suspend fun emit(value: ApplicationsRefreshStatus) {
		// Any status other than Refreshing casts to null and maps to false rather than throwing,
		// as does a Refreshing status with another reason.
		downstream.emit((value as? ApplicationsRefreshStatus.Refreshing)?.reason == ModelUpdateReason.USER_REQUEST)
	}
}
