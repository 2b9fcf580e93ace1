package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * One tab of a tab switch: [tabContent] draws the tab button in the style the switch passes,
 * [content] is what the tab shows when selected.
 */
interface TabSwitchItem {
    val modifier: Modifier
    val badge: String?
    val tooltip: (@Composable () -> Unit)?
    /** Whether the selected content scrolls, in a column padded by [contentPadding]. */
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val tabContent: @Composable (TextStyle) -> Unit
    val content: @Composable () -> Unit
}

/**
 * A tab whose button is drawn by [tabContent].
 */
data class TabSwitchItemImpl(
    override val tabContent: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = DefaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem
