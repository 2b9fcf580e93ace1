/*
 * Models an applications refresh as one of four states; only Refreshing reports isRunning as true,
 * so callers can treat every other state as idle.
 */
package com.jetbrains.toolbox

sealed class ApplicationsRefreshStatus {
    abstract val isRunning: Boolean

    data object Initial : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }

    data class Refreshing(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = true
    }

    data class FinishedSuccessfully(
        val reason: ModelUpdateReason,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }

    /**
     * The step id is private, yet as a primary constructor property it still takes part in equals
     * and toString; error may be null.
     */
    data class Failed(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
        val error: Throwable?,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean get() = false
    }
}
