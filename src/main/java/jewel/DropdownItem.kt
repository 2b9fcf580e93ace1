/*
 * Pairs a value with enabled and read-only flags, which default to enabled and editable, and with
 * composable content laid out in a row.
 */
package jewel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class DropdownItem<T>(
    val value: T,
    val enabled: Boolean = true,
    val readOnly: Boolean = false,
    val content: @Composable RowScope.() -> Unit
) {
    companion object {
        val Delimiter: DropdownItem<String> =
            DropdownItem("", "")
    }
}
