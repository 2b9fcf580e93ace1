/*
 * Holds one radio option: a typed value, optional description and its color, an enabled flag, and
 * composable content.
 */
package jewel

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality and copy() cover all five properties, including the content lambda.
 */
data class RadioItem<T>(
    public val value: T,
    public val description: String? = null,
    public val descriptionColor: Color? = null,
    public val enabled: Boolean = true,
    public val content: @Composable () -> Unit
)
