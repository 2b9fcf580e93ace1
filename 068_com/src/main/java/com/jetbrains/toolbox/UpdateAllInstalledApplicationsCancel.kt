/*
 * Registers a hook so that cancelling the outer progress also closes the inner one.
 */
package com.jetbrains.toolbox

object UpdateAllInstalledApplicationsCancel {
    suspend fun invoke(lifetime: ActionProgress, subLifetime: ActionProgress) {
        lifetime.onCanceled { subLifetime.close() }
    }
}
