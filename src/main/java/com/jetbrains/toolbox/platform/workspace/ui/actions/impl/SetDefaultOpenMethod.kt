/*
 * Builds a toggle action, one per open method, that makes that method the default for the
 * workspace taken from the data context. Its dynamic block hides the action when the method isn't
 * registered for the workspace, and checks the toggle when the method comes first in the
 * workspace's list. Clicking it launches a coroutine that creates a SetDefaultOpenMethodRequest
 * inside a change block.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionImage
import com.jetbrains.toolbox.platform.actions.ActionToggle
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import fleet.kernel.change
import kotlinx.coroutines.launch

/**
 * The method id's string form is appended to a fixed prefix, so each open method gets its own
 * action id.
 */
fun OpenMethodId.toSetDefaultActionId(): ActionId = ActionId("workspace.set-default-open-with.$this")

fun setDefaultOpenMethod(
    methodId: OpenMethodId,
    icon: ImageId?,
    name: LocalizableString,
): Action = buildAction(
    id = methodId.toSetDefaultActionId(),
    name = name,
    icon = icon,
) {
    tags(WorkspaceActionTags.setDefaultOpenWith)
    val workspaceKey = required(WorkspaceDataKeys.workspace)
    dynamic {
        // Hidden when no open-method entity links this workspace id with this method id.
        hidden = !WorkspaceOpenMethodEntity.exists(workspaceKey.value.id, methodId)
        // The first open method registered for the workspace is its default one
        val isDefault = WorkspaceOpenMethodEntity.findByWorkspaceId(workspaceKey.value.id)
            .firstOrNull()?.openMethodId == methodId
        toggle = ActionToggle.fromBoolean(isDefault)
        callback {
            // The callback does not touch the open-method entities itself; it only creates a
            // request entity.
            coroutineScope.launch {
                change {
                    SetDefaultOpenMethodRequest.new(
                        workspaceId = workspaceKey.value.id,
                        openMethodId = methodId
                    )
                }
            }
        }
    }
}
