/*
 * Defines one refresh step that reports its outcome as a Result; steps sort by the ordinal of
 * their id's enum entry.
 */
package com.jetbrains.toolbox

interface ApplicationsRefreshStep : Comparable<ApplicationsRefreshStep> {
    val refreshStepId: ApplicationsRefreshStepId

    suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit>

    override fun compareTo(other: ApplicationsRefreshStep): Int {
        return this.refreshStepId.ordinal.compareTo(other.refreshStepId.ordinal)
    }
}
