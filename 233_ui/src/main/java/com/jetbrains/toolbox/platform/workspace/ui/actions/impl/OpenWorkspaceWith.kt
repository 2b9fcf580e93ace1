/*
 * Builds an "open with" action for one open method, tagged into the open-with group under an
 * action id derived from that method. The action needs a workspace in context. It hides itself
 * unless that workspace is linked to the method. When run, it looks up the method in a coroutine
 * and opens the workspace with it.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionImage
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import kotlinx.coroutines.launch

/**
 * Launches [OpenMethodEntity] if exists for workspace in context.
 */
public fun openWorkspaceWith(
    methodId: OpenMethodId,
    icon: ImageId?,
    name: LocalizableString,
): Action = buildAction(methodId.toActionId(), name, icon?.let { ActionImage.Id(it) }) {
    tags(WorkspaceActionTags.openWith)
    val workspace = required(WorkspaceDataKeys.workspace)
    dynamic {
        // The action is shown only when a WorkspaceOpenMethodEntity links this workspace's id to
        // methodId.
        hidden = !WorkspaceOpenMethodEntity.exists(getValue(workspace).id, methodId)
        callback {
            coroutineScope.launch {
                val method = OpenMethodEntity.findById(methodId)
                // If no OpenMethodEntity is found for methodId, the callback does nothing.
                if (method != null) {
                    method.open(getValue(workspace))
                }
            }
        }
    }
}

/**
 * Each method id gets its own action id after the fixed prefix.
 */
internal fun OpenMethodId.toActionId(): ActionId =
    ActionId("workspace.open-with.$this")
