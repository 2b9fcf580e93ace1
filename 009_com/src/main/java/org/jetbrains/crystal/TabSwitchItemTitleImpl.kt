/*
 * Provides a tab switch item whose header is a plain text title. Every other tab property comes in
 * as a constructor value with a default.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

internal data class TabSwitchItemTitleImpl(
        val title: String,
        override val modifier: Modifier = Modifier,
        override val badge: String? = null,
        override val tooltip: @Composable (() -> Unit)? = null,
        override val scrollable: Boolean = true,
        override val enabled: Boolean = true,
        override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
        override val content: @Composable () -> Unit,
) : TabSwitchItem {
    /**
     * Each read of this property builds a new lambda that renders the title as Text in the style
     * the caller passes, so the caller decides header styling.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = {
            Text(title, style = it)
        }
}
