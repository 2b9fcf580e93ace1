/*
 * A tab item whose header is its title drawn as Text, with defaults for padding, badge, tooltip,
 * scrolling and enabling; closable is its own field outside TabSwitchItem.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

data class TabSwitchItemTitleImpl(
    val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = DefaultTabSwitchContentPadding,
    val closable: Boolean = false,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    /**
     * Builds a new lambda on each read, and the caller passes the TextStyle, so the title carries
     * no styling of its own.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = { style ->
            Text(title, style = style)
        }
}
