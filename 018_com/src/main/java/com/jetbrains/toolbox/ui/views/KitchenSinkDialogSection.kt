/*
 * Demo row that opens a text-input dialog and shows the text it returns. The button sets the
 * visibility flag, and that flag keys the dialog model. While the flag is set, GatewayDialog
 * renders the model and an effect waits on its future, storing the result and clearing the flag.
 * The last result seeds the next dialog's initial text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences

import java.util.concurrent.CompletableFuture

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun RowScope.KitchenSinkDialogSection() {
    var isVisible by remember { mutableStateOf(false) }
    // Null until a dialog first completes; handle also passes null when the future completes
    // exceptionally.
    var dialogResult by remember { mutableStateOf<String?>(null) }
    // A new dialog model (with a fresh future) is built whenever the visibility toggles.
    val messageModel = remember(isVisible) {
        GatewayUiDialogsHandler.DialogModel.TextInput(
            title = "Title",
            message = LoremIpsumSentences.first(),
            type = TextType.General,
            initialValue = dialogResult,
            acceptButtonText = "OK",
            cancelButtonText = "Cancel",
            future = CompletableFuture()
        )
    }

    HorizontalZebra(1.unit, alignment = Alignment.CenterVertically) {
        Button(text = "Show TextInputDialog", onClick = { isVisible = true })
        Text("Dialog result: $dialogResult")
    }

    if (isVisible) {
        GatewayDialog(messageModel)

        // Keyed on Unit, this runs once per entry into the visible branch; handle only registers a
        // callback, which fires whenever the future completes.
        LaunchedEffect(Unit) {
            messageModel.future.handle { result, exception ->
                dialogResult = result
                isVisible = false
            }
        }
    }
}
