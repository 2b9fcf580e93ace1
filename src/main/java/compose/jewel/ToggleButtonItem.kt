/*
 * Pairs a value with its label and an optional icon for toggle buttons.
 */
package compose.jewel

import androidx.compose.ui.graphics.vector.ImageVector

data class ToggleButtonItem<T>(
    val value: T,
    val text: String,
    val icon: ImageVector? = null
)
