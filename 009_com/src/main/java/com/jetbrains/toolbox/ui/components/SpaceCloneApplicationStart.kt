/*
 * Starts a cloning tool with a checkout URI built from the project's remote URL, which asks the
 * launched application for a Git checkout that requires Git4Idea.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.manager.ApplicationManager

private suspend fun ApplicationManager.startSpaceCloneApplication(
    cloneItem: ToolEntryForCloning,
    project: RemoteProject,
) {
    startApplication(
        cloneItem.applicationIdAndChannel.applicationId,
        cloneItem.applicationIdAndChannel.channelId,
        listOf("jetbrains://idea/checkout/git?checkout.repo=${project.remoteUrl}&idea.required.plugins.id=Git4Idea")
    )
}
