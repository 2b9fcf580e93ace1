/*
 * Shows a button that opens a two-button dialog, and once either dialog button is pressed, shows
 * which generator reported the event and whether the primary button was chosen. Three remembered
 * states link the dialog, the button and the labels. The button sets visibility. Each dialog
 * callback clears visibility and records the result, and the labels render from that result.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Dialog as GatewayAwareDialog

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.KitchenSinkDialogContent() {
    // The dialog is composed only while this is true, so clearing it in a callback removes the
    // dialog.
    val visible = remember { mutableStateOf(false) }
    // Both result states start as null, so their labels stay hidden until a dialog button is first
    // pressed.
    val generator = remember { mutableStateOf<FusEnums.UIGenerator?>(null) }
    val confirmed = remember { mutableStateOf<Boolean?>(null) }

    if (visible.value) {
        GatewayAwareDialog(
            text = "Text",
            title = "Title",
            primaryButtonText = "OK", // NLS
            secondaryButtonText = "Cancel", // NLS
            onPrimaryRequested = remember(visible, generator, confirmed) { { eventGenerator ->
                visible.value = false
                generator.value = eventGenerator.toFusUIGenerator()
                // True marks the primary button, so the label then reads "primary action: true".
                confirmed.value = true
            } },
            onSecondaryRequested = remember(visible, generator, confirmed) { { eventGenerator ->
                visible.value = false
                generator.value = eventGenerator.toFusUIGenerator()
                // False marks the secondary button, so after Cancel the label reads "primary
                // action: false" rather than disappearing.
                confirmed.value = false
            } },
        )
    }

    Button(
        "Open dialog", // NLS
        modifier = Modifier.alignByBaseline(),
        onClick = remember(visible) { {
            // Reopening leaves the previous result labels shown until the next button press
            // overwrites them.
            visible.value = true
        } },
    )

    // A 1-unit spacer separates each label from the element before it in the row.
    generator.value?.let { eventGenerator ->
        Spacer(Modifier.width(1.unit))
        TaggedText("generator: [b]$eventGenerator[/b]", modifier = Modifier.alignByBaseline())
    }

    confirmed.value?.let { confirmed ->
        Spacer(Modifier.width(1.unit))
        TaggedText("primary action: [b]$confirmed[/b]", modifier = Modifier.alignByBaseline())
    }
}
