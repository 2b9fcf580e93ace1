/*
 * Immutable holder for one tab's title, optional badge, flags, padding and composable content.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Only title and content are required; badge defaults to null, both flags to true.
 */
class TabSwitchItem(
    val title: String,
    val modifier: Modifier = Modifier,
    val badge: String? = null,
    val scrollable: Boolean = true,
    val enabled: Boolean = true,
    val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    val content: @Composable () -> Unit,
)
