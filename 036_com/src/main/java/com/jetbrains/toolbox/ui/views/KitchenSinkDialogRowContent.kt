/*
 * Builds a demo row with a button that opens a dialog offering OK and Cancel. Three remembered
 * states are shared by the button and both dialog callbacks. The button sets visibility on, which
 * composes the Dialog. Either action hides it again and records the EventGenerator (through
 * toFusUIGenerator) and which action was taken. Once a dialog has been closed, these recorded
 * values appear as labels next to the button.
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
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

internal val kitchenSinkDialogRowContent: @Composable RowScope.() -> Unit = {
    var dialogVisibleState by remember { mutableStateOf(false) }
    var generatorState by remember { mutableStateOf<FusEnums.UIGenerator?>(null) }
    var primaryActionState by remember { mutableStateOf<Boolean?>(null) }
    if (dialogVisibleState) {
        // The Dialog is composed only while dialogVisibleState is true, so clearing that state in
        // either callback removes it on the next recomposition.
        Dialog(
            "OK",
            remember {
                { generator: EventGenerator ->
                    dialogVisibleState = false
                    generatorState = generator.toFusUIGenerator()
                    // True marks OK and false marks Cancel; null means no dialog has closed yet,
                    // so no label is shown.
                    primaryActionState = true
                }
            },
            secondaryActionText = "Cancel",
            onSecondaryAction = remember {
                { generator: EventGenerator ->
                    dialogVisibleState = false
                    generatorState = generator.toFusUIGenerator()
                    primaryActionState = false
                }
            },
            content = kitchenSinkDialogContent,
        )
    }
    Button(
        "Open dialog",
        Modifier.alignByBaseline(),
        primary = true,
        onClick = remember { { dialogVisibleState = true } },
    )
    generatorState?.let {
        // The spacer is added only together with its label, so no empty gap appears while the
        // state is null.
        Spacer(Modifier.width(1.unit))
        // The label aligns by baseline with the button, keeping text in one visual line.
        TaggedText("generator: [b]$it[/b]", Modifier.alignByBaseline())
    }
    primaryActionState?.let {
        Spacer(Modifier.width(1.unit))
        TaggedText("primary action: [b]$it[/b]", Modifier.alignByBaseline())
    }
}
