/*
 * Delegates to the given status flow filtered to statuses whose reason is USER_REQUEST, so other
 * reasons never reach collectors.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

internal class UserRequestStatusFlow(flow: Flow<CheckingForUpdatesStatus>) :
    Flow<CheckingForUpdatesStatus> by flow
        .filter({ status -> status.reason == ModelUpdateReason.USER_REQUEST })
