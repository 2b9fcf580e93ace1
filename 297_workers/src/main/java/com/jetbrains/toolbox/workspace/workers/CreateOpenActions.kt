/*
 * Watches every open method entity and, per method, registers a UI action that opens a workspace
 * with that method. The action is kept in use for as long as that method's coroutine runs.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.openWorkspaceWith
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Registers a UI action for each open method that opens a workspace with it
 */
fun CoroutineScope.createOpenActions(): Job = launch {
  OpenMethodEntity.each().launchOnEach { openMethod ->
    val methodId = openMethod.id
    // Registration goes through change so the action entity is written in a database change, and
    // the created entity is returned for use below.
    val entity = change {
      ActionEntity.register(openWorkspaceWith(methodId, openMethod.icon, openMethod.title.notr()))
    }
    useEntity(entity) {
      // Suspends forever, so the action stays in use until this per-method coroutine is cancelled.
      awaitCancellation()
    }
  }
}
