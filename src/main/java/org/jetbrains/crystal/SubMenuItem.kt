package org.jetbrains.crystal

import androidx.compose.material.Text

/**
 * A menu item that opens a nested menu of [items] from its [title].
 */
class SubMenuItem(items: List<MenuItem>, title: String) : MenuItem(
    readOnly = true,
    accessibleContent = title,
    content = { Menu(items) { Text(title) } },
)
