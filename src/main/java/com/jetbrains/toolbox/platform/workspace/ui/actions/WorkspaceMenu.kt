/*
 * Builds the workspace context menu. Actions tagged as default come first. When more than one open
 * method is given, a separator, an "Open with:" header and one set-default item per method follow.
 */
package com.jetbrains.toolbox.platform.workspace.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.actionItemsByTag
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.toSetDefaultActionId

public object WorkspaceMenu {
    public fun items(openMethods: List<WorkspaceOpenMethodEntity>): List<ActionItem> {
        return buildList {
            addAll(actionItemsByTag(WorkspaceActionTags.default))
            // With zero or one method only the default actions appear; with two methods the list
            // is the default actions plus separator, header and two items.
            if (openMethods.size > 1) {
                add(ActionItem.Separator)
                add(ActionItem.Header(trl("Open with:")))
                addAll(openMethods.map {
                    ActionItem.Item(it.openMethodId.toSetDefaultActionId())
                })
            }
        }
    }
}
