/*
 * Shows a button that launches the text input dialog on the given UI scope, plus a label reading
 * the answer from state that the caller owns, so the result outlives this composable.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.manager.DialogManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button

@Composable
fun RowScope.ShowTextInputDialog(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
    dialogResult: MutableState<String?>,
) {
    // Only scope and manager are keys, so the lambda keeps the dialogResult captured at first
    // composition until one of them changes.
    val clickAction: () -> Unit = remember(uiCoroutineScope, dialogManager) {
        {
            uiCoroutineScope.launch {
                showTextInputDialog(
                    dialogManager = dialogManager,
                    dialogResult = dialogResult,
                )
            }
        }
    }

    Button(
        text = "Show TextInputDialog",
        onClick = clickAction,
    )
    // Reading the caller's state here makes this label recompose whenever the dialog writes a new
    // answer.
    Text(
        text = "Dialog result: ${dialogResult.value}",
    )
}
