/*
 * Builds a split enroll control: a button that runs the selected option, beside a dropdown that
 * lists every option under a localized title row. A separate composable lists the same title and
 * tool items on their own. The extension at the bottom turns options into dropdown items, and each
 * item's click reports its option index through onSelectionChange. The caller owns selectedIndex
 * and must pass the new value back for the button to change.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.DropdownContent
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.geometry.unit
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
    // The split-button layout and dropdown container this was written for are in no part: the built
    // button runs the selected option, and the built dropdown beside it lists the options.
    val selected = options.getOrNull(selectedIndex) ?: options.firstOrNull() ?: return
    // The selected option falls back to option 0 when selectedIndex is out of range, so index 5
    // with three options shows the first option, and an empty list draws nothing.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(0.25.unit), verticalAlignment = Alignment.CenterVertically) {
        // The button is disabled when either the whole control or the selected option is disabled.
        Button(text = selected.text, enabled = enabled && selected.enabled, primary = primary, large = large, onClick = selected.onClick)
        val items = options.mapIndexed { index, option ->
            val onClick = remember(onSelectionChange, index) { { onSelectionChange(index) } }
            option.toEnrollButtonDropdownItem(onClick)
        }
        // The prepended title puts each tool item one position after its option index, and a click
        // runs that item's own onClick to report the index.
        Dropdown(
            items = listOf(EnrollButtonDropdownItemTitle(LocalI18n.current.tr("Start course in"))) + items,
            enabled = enabled,
            onItemClick = { (it as EnrollButtonDropdownItemTool).onClick() },
        ) {
            // The closed dropdown shows the selected option's content.
            enrollButtonOptionContent(selected)
        }
    }
}

@Composable
fun EnrollButtonContent(
    items: List<EnrollButtonDropdownItemTool>,
    onItemClick: (EnrollButtonDropdownItemTool) -> Unit,
) {
    val i18n = LocalI18n.current
    // The title is drawn as its own list with an empty click handler.
    DropdownContent(listOf(EnrollButtonDropdownItemTitle(i18n.tr("Start course in")))) {}

    // Remembered so the handler changes only with onItemClick; the item is cast back to the tool
    // type before it is forwarded.
    DropdownContent(items,  remember(onItemClick) {{ dropdownItem: DropdownItem ->
        val item = dropdownItem as EnrollButtonDropdownItemTool
        onItemClick(item)
    }})
}

/**
 * Only text and image are copied, and the given action replaces the option's onClick.
 */
fun EnrollButtonOption.toEnrollButtonDropdownItem(onClick: () -> Unit): EnrollButtonDropdownItemTool {
    return EnrollButtonDropdownItemTool(
        text = text,
        image = image,
        onClick = onClick
    )
}
