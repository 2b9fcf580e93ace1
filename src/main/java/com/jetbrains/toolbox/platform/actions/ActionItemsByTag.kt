package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity

/** Menu entries for every registered action that carries [tag]. */
fun actionItemsByTag(tag: ActionTag): List<ActionItem> = ActionEntity.byTag(tag).map { ActionItem.Item(it.action.id) }
