/*
 * Starts a coroutine that, for each workspace entity, watches that workspace's roots and runs the
 * existence check on the workspace whenever the roots query emits.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.checkExists

import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.checkWorkspaceRootsExistence() = launch {
    WorkspaceEntity.each().launchOnEach { workspace ->
        val rootsEntities = query { workspace.roots }
        // The emitted roots value is ignored; each emission only triggers a check.
        rootsEntities.collect {
            checkExists(workspace)
        }
    }
}
