/*
 * Starts one coroutine that, for each DaemonOpenMethodEntity, registers an action that opens a
 * workspace with that method's id, icon and title. launchOnEach gives every matching entity its
 * own child job, and each job stays suspended so that its action stays in use.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.openWorkspaceWith
import com.jetbrains.toolbox.workspace.workers.entity.DaemonOpenMethodEntity
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

// Registers an "open workspace with" action for every daemon open method while that method exists.
fun CoroutineScope.createOpenActions(): Job = launch {
    each(DaemonOpenMethodEntity).launchOnEach { openMethod ->
        val id = openMethod.id
        // The registration runs inside a change transaction, and the action entity it returns is
        // what useEntity holds below.
        val action = change {
            with(ActionEntity) {
                register(
                    openWorkspaceWith(
                        id,
                        openMethod.icon,
                        notr(openMethod.title)
                    )
                )
            }
        }
        // awaitCancellation never returns normally, so useEntity keeps the action in use until
        // this per-entity job is cancelled.
        action.useEntity {
            awaitCancellation()
        }
    }
}
