/*
 * Lays out, inside a row, a button that opens a dialog and, once the dialog is answered, labels
 * showing which generator and which button closed it. Three remembered states link them: the
 * button sets visibility, and each dialog callback hides the dialog and records the outcome.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Dialog as GatewayAwareDialog
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.KitchenSinkComponent() {
    var dialogVisible by remember { mutableStateOf(false) }
    // Both outcome states start null, so their labels stay hidden until the dialog has been
    // answered once.
    var generator: FusEnums.UIGenerator? by remember { mutableStateOf(null) }
    var primaryAction: Boolean? by remember { mutableStateOf(null) }
    if (dialogVisible) {
        GatewayAwareDialog(
                title = "Title",
                text = "Text",
                primaryButtonText = "OK",
                primaryActionClicked = { dialogVisible = false; generator = it.toFusUIGenerator(); primaryAction = true },
                secondaryButtonText = "Cancel",
                secondaryActionClicked = { dialogVisible = false; generator = it.toFusUIGenerator(); primaryAction = false }
        )
    }
    Button(text = "Open dialog", onClick = { dialogVisible = true }, modifier = Modifier.alignByBaseline())
    generator?.let {
        Spacer(Modifier.width(1.unit))
        // Baseline alignment keeps each label's text level with the button text in the row.
        TaggedText(text = "generator: [b]$it[/b]", modifier = Modifier.alignByBaseline())
    }
    primaryAction?.let {
        Spacer(Modifier.width(1.unit))
        TaggedText(text = "primary action: [b]$it[/b]", modifier = Modifier.alignByBaseline())
    }
}
