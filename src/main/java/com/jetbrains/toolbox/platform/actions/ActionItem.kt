/*
 * Describes a tree of entries: separators, headers, nested Sub groups, and Items that refer to an
 * action by ActionId with an optional icon.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed class ActionItem {
    data object Separator : ActionItem()
    data class Header(val name: LocalizableString) : ActionItem()
    data class Sub(val name: LocalizableString, val items: List<ActionItem>) : ActionItem()
    data class Item(
        val actionId: ActionId,
        val icon: ActionImage? = null,
    ) : ActionItem()
}
