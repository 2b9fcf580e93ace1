/*
 * Shows two toggles side by side in a top-aligned row spaced two units apart. Both read one
 * remembered Boolean that starts false. Only the first toggle writes back through its callback, so
 * clicking it also moves the disabled second toggle.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit

object KitchenSinkComposable11 {
    @Composable
    operator fun RowScope.invoke() {
        val xmlUtilExa = XmlUtilExa()

        Row(
            horizontalArrangement = Arrangement.spacedBy(2.unit),
            verticalAlignment = Alignment.Top,
        ) {
            val checked: MutableState<Boolean> = remember { mutableStateOf(false) }
            Toggle(
                checked = checked.value,
                remember(checked) { { value: Boolean -> checked.value = value } },
            )

            // Disabled toggle mirroring the same state
            Toggle(
                checked = checked.value,
                {},
                enabled = false,
            )
        }
    }
}
