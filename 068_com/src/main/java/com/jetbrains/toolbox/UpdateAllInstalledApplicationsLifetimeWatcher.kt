package com.jetbrains.toolbox

private class UpdateAllInstalledApplicationsLifetimeWatcher(
    private val lifetime: ActionProgress,
    private val subLifetime: ActionProgress,
) {
    suspend operator fun invoke() {
            // Cancelling the outer lifetime also ends the per-application one
            lifetime.onCanceled { subLifetime.close() }
        }
}
