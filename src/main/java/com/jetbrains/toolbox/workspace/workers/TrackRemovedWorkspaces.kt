/*
 * Launches a coroutine in the client scope that watches the set of workspace ids. When ids
 * disappear, it marks each project linked to a removed workspace as removed, inside one change
 * block per update.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceId
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.rhizomeStateFlow

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * With the UNDISPATCHED default, the coroutine runs up to its first suspension before launch
 * returns, so the baseline set is read immediately.
 */
internal fun trackRemovedWorkspaces(
    clientScope: CoroutineScope,
    start: CoroutineStart = CoroutineStart.UNDISPATCHED
) = clientScope.launch(start = start) {
    val existingWorkspaceIds = rhizomeStateFlow<Set<WorkspaceId>> {
        WorkspaceEntity.all().mapTo(mutableSetOf()) { it.id }
    }
    // Seeding with the current value means workspaces present at start are not reported as
    // removed.
    var previous = existingWorkspaceIds.value
    existingWorkspaceIds.collect { current ->
        val removedIds = previous - current
        // The baseline is updated before the early return, so each difference is taken against the
        // last seen set; e.g. {a,b} then {b,c} removes only a.
        previous = current
        if (removedIds.isEmpty()) return@collect
        // Projects linked to a removed workspace are marked as removed
        change {
            ProjectWorkspaceLinkEntity.all().filter { link ->
                link.workspaceId in removedIds
            }.forEach { link ->
                RemovedProjectEntity.markRemoved(projectId = link.projectId, at = WallClockEntity.now())
            }
        }
    }
}
