/*
 * Builds one action per open method that opens the context's workspace with that method.
 * Visibility is recomputed from whether the method is registered for the workspace. A click looks
 * the method up by id and opens the workspace in a coroutine.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.workspace.OpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActionTags
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import kotlinx.coroutines.launch

/**
 * Embeds the method id's string form, so each open method gets a distinct action id.
 */
fun OpenMethodId.toActionId() = ActionId(
  "workspace.open-with.$this"
)

fun openWorkspaceWith(methodId: OpenMethodId, icon: ImageId?, name: LocalizableString): Action {
  return buildAction(methodId.toActionId(), name, icon) {
    tags(WorkspaceActionTags.openWith)
    val workspace = required(WorkspaceDataKeys.workspace)

    dynamic {
      // Hidden unless this open method is registered for the workspace
      hidden = !WorkspaceOpenMethodEntity.exists(workspace.value.id, methodId)

      callback {
        coroutineScope.launch {
          val openMethod = OpenMethodEntity.findById(methodId)
          // If the lookup returns null, the click does nothing.
          if (openMethod != null) {
            openMethod.open(workspace.value)
          }
        }
      }
    }
  }
}
