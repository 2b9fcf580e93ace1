package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionTag

/**
 * Action tags that the application provides for workspace-related actions.
 */
object WorkspaceActionTags {
    /**
     * Corresponds to workspace open method menu group.
     */
    val openWith: ActionTag = ActionTag("workspace.open-with")

    /**
     * Corresponds to the change default open method menu group.
     */
    val setDefaultOpenWith: ActionTag = ActionTag("workspace.set-default-open-with")

    /**
     * Corresponds to the default open action.
     */
    val default: ActionTag = ActionTag("workspace.default")

    /**
     * Indicates inappropriate actions for the current context.
     */
    val hidden: ActionTag = ActionTag("workspace.hidden")
}
