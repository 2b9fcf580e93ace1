/*
 * Registers two actions for every open-method entity: one opens a workspace with that method, the
 * other makes it the default. Both go through one helper that starts a coroutine per open method,
 * registers the built action inside a change, and keeps it registered by suspending until that
 * coroutine is cancelled.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.openWorkspaceWith
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.setDefaultOpenMethod

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Each call launches two independent registration coroutines in the receiver scope.
 */
fun CoroutineScope.createOpenMethodActions() {
    createOpenActions()
    createSetDefaultActions()
}

/**
 * The icon falls back to the dark image id when there is no light one, and a missing icon passes
 * null.
 */
private fun CoroutineScope.createSetDefaultActions() = registerActionForEachOpenMethod { openMethod ->
    setDefaultOpenMethod(
        openMethod.id,
        openMethod.icon?.let { (it.lightImageId ?: it.darkImageId) },
        notr(openMethod.title)
    )
}

private fun CoroutineScope.createOpenActions() = registerActionForEachOpenMethod { openMethod ->
    openWorkspaceWith(
        openMethod.id,
        openMethod.icon?.let { (it.lightImageId ?: it.darkImageId) },
        notr(openMethod.title)
    )
}

private fun CoroutineScope.registerActionForEachOpenMethod(
    actionProvider: (OpenMethodEntity) -> Action,
) = launch {
    OpenMethodEntity.each().launchOnEach { openMethod ->
        // The registered action lives until this open method's coroutine is cancelled.
        change { ActionEntity.register(actionProvider(openMethod)) }.useEntity {
            awaitCancellation()
        }
    }
}
