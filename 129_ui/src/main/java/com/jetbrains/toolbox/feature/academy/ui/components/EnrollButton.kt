package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.DropdownContainer
import org.jetbrains.crystal.DropdownContent
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.Item
import org.jetbrains.crystal.SplitButton2Layout
import org.jetbrains.crystal.DefaultButtonShape as defaultButtonShape

@Composable
fun EnrollButton(
    options: List<EnrollButtonOption>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    large: Boolean = false,
    selectedIndex: Int = 0,
    shape: CornerBasedShape = defaultButtonShape,
    onSelectionChange: (Int) -> Unit = {},
) {
    SplitButton2Layout(
        options = options,
        modifier = modifier,
        enabled = enabled,
        primary = primary,
        large = large,
        shape = shape,
        selectedIndex = selectedIndex,
        dropdownContent = { expandedState, anchorContent ->
            val items = options.mapIndexed { index, option ->
                val onClick = remember(onSelectionChange, index) { { onSelectionChange(index) } }
                // Remembering the click per index keeps each item's lambda stable across
                // recompositions, and it is rebuilt only when onSelectionChange changes.
                option.toEnrollButtonDropdownItem(onClick)
            }
            DropdownContainer(
                enabled = enabled,
                expanded = expandedState,
                anchor = { Box(modifier = Modifier.dropdownAnchor()) { anchorContent() } },
                content = { handleClose ->
                    val wrappedOnItemClick = remember(handleClose) {{ item: EnrollButtonDropdownItemTool ->
                        handleClose()
                        // The menu is closed first, so the selection callback runs after the
                        // dropdown dismisses.
                        item.onClick()
                    }}
                    EnrollButtonContent(items, wrappedOnItemClick)
                }
            )
        }
    )
}

@Composable
fun EnrollButtonContent(
    items: List<EnrollButtonDropdownItemTool>,
    onItemClick: (EnrollButtonDropdownItemTool) -> Unit,
) {
    val i18n = LocalI18n.current
    // The no-op click makes this a header rather than an option, and it sits outside items so item
    // indexes still match options.
    Item(EnrollButtonDropdownItemTitle(i18n.tr("Start course in")), {})

    // The cast holds because this dropdown only ever receives the items list, and every entry is
    // built by toEnrollButtonDropdownItem.
    DropdownContent(items,  remember(onItemClick) {{ dropdownItem: DropdownItem ->
        val item = dropdownItem as EnrollButtonDropdownItemTool
        onItemClick(item)
    }})
}

fun EnrollButtonOption.toEnrollButtonDropdownItem(onClick: () -> Unit): EnrollButtonDropdownItemTool {
    return EnrollButtonDropdownItemTool(
        text = text,
        image = image,
        onClick = onClick
    )
}
