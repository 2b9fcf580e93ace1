package org.jetbrains.crystal

import androidx.compose.runtime.Composable

/**
 * A declarative representation of a dropdown item.
 *
 * @property content Composable that renders the item content.
 * @property enabled Controls whether the item is enabled.
 * @property readOnly Controls whether the item conveys the read-only state.
 * @property tooltip Optional tooltip to display in popup when hovering over the element.
 * @property accessibleContent Optional content description for the item to enhance accessibility in screen readers.
 */
interface DropdownItem {
    val enabled: Boolean
    /**
     * readOnly alone makes clickable false, even when enabled is true.
     */
    val readOnly: Boolean
    /**
     * When null, no tooltip popup is expected.
     */
    val tooltip: String?
    val accessibleContent: String?
    val content: @Composable (hovered: Boolean) -> Unit

    // Only enabled items that are not read-only react to clicks.
    val clickable: Boolean get() = enabled && !readOnly
}
