/*
 * Maps each ApplicationsRefreshStatus to a Boolean, true only for Refreshing with reason
 * USER_REQUEST, by collecting upstream through UserRequestCollector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserRequestFlow(private val upstream: Flow<ApplicationsRefreshStatus>) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		return upstream.collect(UserRequestCollector(collector))
	}
}
