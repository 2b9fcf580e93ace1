/*
 * Shows a demo dialog with OK and Cancel buttons. The "Open dialog" button sets a remembered
 * visibility flag, and the dialog is composed only while that flag is true. Either dialog button
 * clears the flag and records two things: the event's FUS UI generator and whether OK was chosen.
 * Both recorded values appear as bold labels beside the button, so they show up only after the
 * dialog has been closed once.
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
import com.jetbrains.toolbox.ui.components.Dialog

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkDialogContent {
    @Composable
    fun RowScope.Content() {
        var dialogVisible by remember { mutableStateOf(false) }
        var generator by remember { mutableStateOf<FusEnums.UIGenerator?>(null) }
        // Null means neither dialog button has been clicked yet; true records OK and false records
        // Cancel.
        var primaryAction by remember { mutableStateOf<Boolean?>(null) }
        // The dialog is hidden by leaving it out of the composition, which is why both handlers
        // close it by setting this flag to false.
        if (dialogVisible) {
            Dialog(
                okButtonText = "OK",
                onOkClicked = remember { { event: EventGenerator ->
                    dialogVisible = false
                    generator = event.toFusUIGenerator()
                    primaryAction = true
                } },
                cancelButtonText = "Cancel",
                onCancelClicked = remember { { event: EventGenerator ->
                    dialogVisible = false
                    generator = event.toFusUIGenerator()
                    primaryAction = false
                } },
                title = {},
                description = {},
                content = {},
            )
        }
        Button(
            text = "Open dialog",
            modifier = Modifier.alignByBaseline(),
            primary = true,
            onClick = remember { { dialogVisible = true } },
        )
        // Each label is composed only once its value is non-null and brings its own spacer, so the
        // row grows by one spacer and label at a time.
        generator?.let {
            Spacer(Modifier.width(1.unit))
            TaggedText(
                text = "generator: [b]$it[/b]",
                modifier = Modifier.alignByBaseline(),
            )
        }
        primaryAction?.let {
            Spacer(Modifier.width(1.unit))
            TaggedText(
                text = "primary action: [b]$it[/b]",
                modifier = Modifier.alignByBaseline(),
            )
        }
    }
}
