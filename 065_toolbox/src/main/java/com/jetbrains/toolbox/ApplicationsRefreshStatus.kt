/*
 * Models the lifecycle of an applications refresh: Initial before any run, Refreshing while a step
 * runs, then success or failure, each carrying the update reason. isRunning is true only for
 * Refreshing.
 */
package com.jetbrains.toolbox

sealed class ApplicationsRefreshStatus {
    abstract val isRunning: Boolean

    data object Initial : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }

    data class Refreshing(val stepId: ApplicationsRefreshStepId, val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = true
    }

    data class FinishedSuccessfully(val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }

    /**
     * stepId is private, so callers can read only the reason and the error, which may be null.
     */
    data class Failed(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
        val error: Throwable?
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }
}
