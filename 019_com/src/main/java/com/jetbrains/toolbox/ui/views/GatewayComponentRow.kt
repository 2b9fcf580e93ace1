/*
 * Renders a row with a button that launches the message dialog on the given UI scope, next to a
 * label showing the dialog's latest answer.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.manager.DialogManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun RowScope.GatewayComponentRow(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    // Kept across recompositions and written by the dialog helper; the label shows "null" until
    // the first dialog returns.
    val dialogResult = remember { mutableStateOf<Boolean?>(null) }

    HorizontalZebra(
        verticalAlignment = Alignment.CenterVertically,
        spacing = 1.unit
    ) {
        // Keyed on scope and manager so the same lambda is reused until either changes;
        // dialogResult needs no key because the remembered state object stays the same.
        val clickAction: () -> Unit = remember(uiCoroutineScope, dialogManager) {
            {
                // Launching lets the click handler return at once while the suspending dialog
                // waits for the user.
                uiCoroutineScope.launch {
                    showMessageDialog(
                        dialogManager = dialogManager,
                        dialogResult = dialogResult,
                    )
                }
            }
        }

        Button(
            text = "Show MessageDialog",
            onClick = clickAction,
        )
        Text(
            text = "Dialog result: ${dialogResult.value}",
        )
    }
}
