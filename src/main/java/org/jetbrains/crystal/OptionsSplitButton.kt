package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.geometry.unit

/**
 * One choice of a [OptionsSplitButton]: its label and what it does when the main button is pressed while
 * it is the selected one.
 */
open class SplitButtonOption(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val testTag: String? = null,
) {
    /** The same option with its action as a trailing lambda: `SplitButtonOption("Install") { ... }`. */
    constructor(text: String, enabled: Boolean = true, testTag: String? = null, onClick: () -> Unit) : this(text, onClick, enabled, testTag)
}

/**
 * A button that runs the selected option, beside a chevron that opens the list of all options;
 * choosing one there hands its index to [onOptionSelected], which selects it.
 */
@Composable
fun OptionsSplitButton(
    options: List<SplitButtonOption>,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    isPrimary: Boolean = false,
    isDropdownEnabled: Boolean = true,
    selectedIndex: Int = 0,
    onOptionSelected: (Int) -> Unit,
) {
    val selected = options.getOrNull(selectedIndex) ?: options.firstOrNull() ?: return
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(0.25.unit), verticalAlignment = Alignment.CenterVertically) {
        Button(
            text = selected.text,
            modifier = selected.testTag?.let { Modifier.testTag(it) } ?: Modifier,
            enabled = isEnabled && selected.enabled,
            primary = isPrimary,
            onClick = selected.onClick,
        )
        // A single option has nothing to choose from, so the chevron is left out.
        if (options.size > 1) {
            val expanded = remember { mutableStateOf(false) }
            Menu(
                items = options.mapIndexed { index, option ->
                    MenuItem(option.text, enabled = option.enabled, testTag = option.testTag) { onOptionSelected(index) }
                },
                enabled = isEnabled && isDropdownEnabled,
                expanded = expanded,
            ) {
                Button(onClick = { expanded.value = true }, enabled = isEnabled && isDropdownEnabled, primary = isPrimary) {
                    // A chevronRight rotated 90° points down, as on SplitButton.
                    Icon(GenericImageKeys.ChevronRight, size = DefaultButtonIconSize, modifier = Modifier.rotate(90f))
                }
            }
        }
    }
}
