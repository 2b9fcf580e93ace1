package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import compose.components.layout.HorizontalZebra
import jewel.getUnit

val KitchenSink18: @Composable RowScope.() -> Unit = {
    val checkboxState = remember { mutableStateOf(false) }
    HorizontalZebra(getUnit(2)) {
        Checkbox(checkboxState.value, onCheckedChange = { checkboxState.value = it }) {
        }
        // The label is shown only while the checkbox is checked and is removed again when cleared.
        if (checkboxState.value) {
            Text("Checked")
        }
    }
}
