/*
 * Resolves a workspace's light and dark icon ids through the icon service and pairs the resulting
 * image with the workspace id.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image

private class WorkspaceIconResolver(
    private val iconService: IconService,
    private val workspace: Workspace
) {
    suspend operator fun invoke(): Pair<String, Image.IdImage?> {
        val lightImageId = iconService.resolve(workspace.icon?.light)
        val darkImageId = iconService.resolve(workspace.icon?.dark)
        // Each missing variant falls back to the other, so a dark-only icon is used for both
        // themes; with neither resolved, both are null.
        return workspace.id to (image(light = lightImageId ?: darkImageId, dark = darkImageId ?: lightImageId) as? Image.IdImage)
    }
}
