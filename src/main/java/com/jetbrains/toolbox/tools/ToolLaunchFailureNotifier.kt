/*
 * Reacts to tool launch requests whose status is LAUNCH_FAILED by running a handler for each one.
 * The handler reads the tool's display name and shows a translated error notification inside a
 * kernel change block.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.showErrorNotification
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

/**
 * Shows an error notification for each tool launch request with status [ToolLaunchRequestEntity.Status.LAUNCH_FAILED].
 */
suspend fun notifyOnToolLaunchFailure() {
    // Entities that never reach LAUNCH_FAILED are filtered out and get no handler.
    each(ToolLaunchRequestEntity).filter { it.status == ToolLaunchRequestEntity.Status.LAUNCH_FAILED }.launchOnEach { toolLaunchRequest ->
        val toolName = toolLaunchRequest.toolInfo.name

        change {
            // The tool name fills the {{name}} placeholder of the translated message.
            showErrorNotification(trl("Couldn't open {{name}}", "name" to toolName))
        }
    }
}
