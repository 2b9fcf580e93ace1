/*
 * Checkbox row whose "Checked" label appears only while the box is ticked.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.geometry.unit

val KitchenSinkCheckboxWithCheckedText: @Composable RowScope.() -> Unit = {
    val checkboxState = remember { mutableStateOf(false) }
    HorizontalZebra(2.unit) {
        // The new value is written straight back, so this state alone decides what the checkbox
        // shows.
        Checkbox(checkboxState.value, onCheckedChange = { checkboxState.value = it }) {
        }
        // Reading the state here makes each toggle add or drop the label.
        if (checkboxState.value) {
            Text("Checked")
        }
    }
}
