/*
 * Triggers a project scan when the applications refresher enters a user-requested refresh, by
 * mapping each status to a Boolean, collapsing repeats and keeping only true.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.project.ProjectRefreshTrigger

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal class StartupRefreshLambda(
    private val applicationRefresher: ApplicationsRefresher,
    private val projectRefreshTrigger: ProjectRefreshTrigger,
) {
    /**
     * Suspends while the status flow runs; repeats are removed before filtering, so true, true,
     * false, true triggers twice, and collectLatest cancels an unfinished trigger call when a
     * newer one arrives.
     */
    suspend fun start() {
        // Reacts only when a refresh requested by the user starts
        StartupRefreshMapFlow(applicationRefresher.status)
            .distinctUntilChanged()
            .let(::StartupRefreshFilterFlow)
            .collectLatest(ProjectScanTrigger(projectRefreshTrigger)::invoke)
    }
}
