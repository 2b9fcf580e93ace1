/*
 * Suspend function object that ignores its coroutine scope and calls refresh(true) on the holder's
 * errorReporter.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class HolderRefreshSuspendLambda(private val holder: OsIntegrationHolder): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        holder.errorReporter.refresh(true)
    }
}
