/*
 * Shows a button that opens a confirmation dialog, then reports how that dialog was closed. Three
 * remembered states drive recomposition. Both dialog actions hide the dialog and record the result
 * in one step, so the labels after the button update together.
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
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

/**
 * Kitchen sink demo of the dialog.
 *
 * A button opens the dialog; after it is closed, the generator that closed it
 * and whether the primary action was used are shown next to the button.
 */
@Composable
fun RowScope.KitchenSinkLambda68() {
    // Wrapping the state in remember keeps it across recompositions; it starts false, so no dialog
    // is composed on first render.
    var dialogVisible by remember { mutableStateOf(false) }
    // Null means no dialog has been closed yet, which keeps the matching label hidden.
    var generator by remember { mutableStateOf<FusEnums.UIGenerator?>(null) }
    var primaryAction by remember { mutableStateOf<Boolean?>(null) }

    // Dialog exists only while this flag is true; either action setting it false removes it on the
    // next recomposition.
    if (dialogVisible) {
        Dialog(
            primaryButtonTitle = "OK",
            primaryButtonAction = {
                dialogVisible = false
                generator = it.toFusUIGenerator()
                primaryAction = true
            },
            secondaryButtonTitle = "Cancel",
            secondaryButtonAction = {
                dialogVisible = false
                generator = it.toFusUIGenerator()
                primaryAction = false
            }
        ) {
            TaggedText("Dialog content here")
        }
    }

    Button(
        text = "Open dialog",
        modifier = Modifier.alignByBaseline(),
        secondary = true,
    ) {
        // Reopening keeps the previous generator and primaryAction visible until the dialog is
        // closed again.
        dialogVisible = true
    }

    // The Spacer sits inside let, so the gap appears only together with its label.
    generator?.let {
        Spacer(Modifier.width(1.unit))
        TaggedText("generator: [b]$it[/b]", Modifier.alignByBaseline())
    }
    primaryAction?.let {
        Spacer(Modifier.width(1.unit))
        TaggedText("primary action: [b]$it[/b]", Modifier.alignByBaseline())
    }
}
