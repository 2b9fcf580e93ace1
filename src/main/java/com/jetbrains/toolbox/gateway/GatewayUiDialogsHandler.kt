package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.components.TextType
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.StateFlow

/**
 * The dialog a gateway page shows now (null: none); each model's future takes the user's answer.
 */
interface GatewayUiDialogsHandler {
    fun getCurrentDialog(): StateFlow<DialogModel?>

    sealed class DialogModel {
        /** The future gets the index of the pressed button. */
        class Message(val title: String, val body: String, val buttons: List<String>, val future: CompletableFuture<Int>) : DialogModel()

        /** The future gets the typed text, or null when cancelled. */
        class TextInput(
            val title: String,
            val message: String,
            val type: TextType,
            val initialValue: String?,
            val acceptButtonText: String,
            val cancelButtonText: String,
            val future: CompletableFuture<String?>,
        ) : DialogModel()

        class ErrorDescription(val error: Throwable, val future: CompletableFuture<Unit>) : DialogModel()

        /** The future gets the index of the pressed button. */
        class Description(val title: String, val body: List<DescriptionTree>, val buttons: List<String>, val future: CompletableFuture<Int>) : DialogModel()
    }
}
