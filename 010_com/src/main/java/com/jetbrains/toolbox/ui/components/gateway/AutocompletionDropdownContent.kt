/*
 * Renders the autocompletion popup body as a scrollable dropdown padded by the menu style, whose
 * rows come from AutocompletionItemsContent with the selected index and click handler passed
 * straight through.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.theme.MenuStyle

@Composable
internal fun ColumnScope.AutocompletionDropdownContent(
    windowSize: Size,
    menuStyle: MenuStyle,
    items: List<AutocompletionItem>,
    selectedItemIndex: Int,
    onItemClick: (() -> Unit) -> Unit,
) {
    // The first argument is half the window height turned directly into dp, so a height of 800
    // gives 400.dp.
    ScrollableDropdownContent((windowSize.height / 2).dp, Modifier.padding(menuStyle.paddingValues), content = {
        AutocompletionItemsContent(items, selectedItemIndex, onItemClick)
    })
}
