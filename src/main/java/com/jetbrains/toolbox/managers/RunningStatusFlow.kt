/*
 * Wraps a status flow by delegation so collectors only see statuses whose running flag is true.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

internal class RunningStatusFlow(flow: Flow<CheckingForUpdatesStatus>) :
    Flow<CheckingForUpdatesStatus> by flow.filter({ status -> status.running })
