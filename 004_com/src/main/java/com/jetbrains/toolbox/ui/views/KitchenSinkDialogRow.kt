/*
 * Shows a button that opens a sample dialog and, after the dialog is closed with either button,
 * shows beside it the generator value the callback received and whether the primary action was
 * taken. Three remembered state values drive this: the visibility flag controls whether the Dialog
 * is shown, and the two nullable results stay null until the first close, which hides their
 * labels.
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
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

internal val KitchenSinkDialogRow: @Composable (RowScope.() -> Unit) =
  {
    var dialogVisible by remember {
      mutableStateOf(false)
    }
    var generator by remember {
      // This is null until a button inside the dialog is first pressed; after that it keeps the
      // last converted generator, even when the dialog is opened again.
      mutableStateOf<FusEnums.UIGenerator?>(null)
    }
    var primaryAction by remember {
      mutableStateOf<Boolean?>(null)
    }
    if (dialogVisible) {
      // Both callbacks clear the visibility flag, so the dialog leaves composition on the next
      // recomposition; the primary callback sets primaryAction to true and the secondary one sets
      // it to false.
      Dialog("OK", { g ->
        dialogVisible = false
        generator = g.toFusUIGenerator()
        primaryAction = true
      }, secondaryButtonText = "Cancel", onSecondaryButtonClick = { g ->
        dialogVisible = false
        generator = g.toFusUIGenerator()
        primaryAction = false
      }, title = KitchenSinkDialogTitle,
         icon = KitchenSinkDialogIcon,
         content = KitchenSinkDialogContent)
    }
    Button("Open dialog", Modifier.alignByBaseline(), primary = true) {
      dialogVisible = true
    }
    generator?.let {
      Spacer(Modifier.width(1.unit))
      TaggedText("generator: [b]$it[/b]", Modifier.alignByBaseline())
    }
    primaryAction?.let {
      Spacer(Modifier.width(1.unit))
      TaggedText("primary action: [b]$it[/b]", Modifier.alignByBaseline())
    }
  }
