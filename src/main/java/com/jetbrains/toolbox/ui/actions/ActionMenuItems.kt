/*
 * Builds Compose menu entries from a tree of ActionItem values for the crystal menu components.
 * actionMenuItems recurses into submenus, looks up each action item's entity by id, and asks the
 * action for a presentation in the given context. It then builds a row with the icon, the title, a
 * toggle tick and the first direct hotkey. A click hands the presented action to the default
 * performer on the caller's coroutine scope. The list at each level passes through cleanSeparators
 * before it is returned.
 */
package com.jetbrains.toolbox.ui.actions

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.ActionToggle
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.Delimiter as Separator
import org.jetbrains.crystal.SubMenuItem
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * The checked icon and the unchecked spacer share this modifier, so both take the same 2-unit
 * width and titles line up across ON and OFF rows.
 */
private val tickModifier = Modifier.size(2.unit)

/**
 * This must run inside composition because it reads LocalI18n and LocalDirectShortcutResolver. An
 * empty input, or one whose entries all drop out, gives an empty list.
 */
@Composable
fun actionMenuItems(
    items: List<ActionItem>,
    context: ActionContext,
    actionScope: CoroutineScope
): List<MenuItem> {
    val i18n = LocalI18n.current
    val shortcutResolver = LocalDirectShortcutResolver.current
    val menuItems = items.mapNotNull { item ->
        when (item) {
            is ActionItem.Sub -> {
                // A submenu whose children all resolve to nothing is dropped rather than shown as
                // an empty submenu.
                val subItems = actionMenuItems(item.items, context, actionScope)
                if (subItems.isEmpty()) {
                    null
                } else {
                    SubMenuItem(items = subItems, title = item.name.localize(i18n))
                }
            }

            is ActionItem.Item -> {
                val entity = ActionEntity.byId(item.actionId)

                // An unknown id is logged at debug level and the entry is skipped, so one stale id
                // hides that item instead of failing the whole menu.
                if (entity == null) {
                    Logger.debug { "Action entity not found for id: ${item.actionId}" }
                    return@mapNotNull null
                }

                val action = entity.action
                val performable = action.present(context)
                // A null presentation means the action does not appear in this context, so the
                // item is omitted.
                val presentation = performable.presentation ?: return@mapNotNull null
                val title = presentation.name.localize(i18n)
                val toggle = presentation.toggle
                // Only the accessible text states the checked state; sighted users see the tick
                // icon instead. With the untranslated template, a title "Wrap" becomes "Wrap,
                // checked".
                val accessibleTitle = if (toggle == ActionToggle.ON) {
                    i18n.tr("{{itemName}}, checked", "itemName" to title)
                } else {
                    title
                }

                // The click lambda captures the performable computed while building the menu, so
                // it performs that presentation with the same context and on actionScope.
                MenuItem(
                    enabled = presentation.enabled,
                    onClick = {
                        ActionPerformer.Default.perform(performable, actionScope, context)
                    },
                    accessibleContent = accessibleTitle,
                    content = {
                        val hotkey = shortcutResolver.allDirectHotkeys(action.id, action.shortcuts).firstOrNull()

                        MenuItemWithHotkey(hotkey = hotkey) {
                            // The outer row splits the label group from the toggle marker. The
                            // inner row's weight(1f) takes the remaining width and pushes the
                            // marker to the trailing edge.
                            SpacedRow(
                                gap = 1.unit,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                SpacedRow(
                                    modifier = Modifier.weight(1f),
                                    gap = 1.unit,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    presentation.icon?.let {
                                        ActionImage(it, modifier = Modifier.size(3.unit))
                                    }
                                    Text(title)
                                }

                                // NONE renders nothing, so plain items reserve no tick column,
                                // while OFF keeps that column with an empty spacer.
                                when (toggle) {
                                    ActionToggle.ON -> Icon(
                                        GenericImageKeys.Checkmark,
                                        contentDescription = null,
                                        modifier = tickModifier
                                    )

                                    ActionToggle.OFF -> Spacer(modifier = tickModifier)
                                    ActionToggle.NONE -> {}
                                }
                            }
                        }
                    }
                )
            }

            is ActionItem.Separator -> MenuSeparator()
            is ActionItem.Header -> MenuItem(
                text = item.name.localize(i18n),
                readOnly = true
            )
        }
    }

    // Cleanup runs after mapping because skipped items can leave separators next to each other or
    // at the ends.
    return menuItems.cleanSeparators()
}

// Drops leading, repeated and trailing separators.
private fun List<MenuItem>.cleanSeparators(): List<MenuItem> {
    val result = mutableListOf<MenuItem>()

    for (item in this) {
        // This skips a Separator at the start or right after another one. For example, [Sep, A,
        // Sep, Sep, B, Sep] becomes [A, Sep, B, Sep] after the loop.
        if (item is Separator && (result.isEmpty() || result.last() is Separator)) {
            continue
        }

        result.add(item)
    }

    // Trailing separators are removed here because the loop cannot see what follows an item. The
    // example above ends as [A, Sep, B].
    return result.dropLastWhile { it is Separator }
}
