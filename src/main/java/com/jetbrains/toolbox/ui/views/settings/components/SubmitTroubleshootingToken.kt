package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

/**
 * Process a potential JBA token used for login.
 * If the token is handled, clear the inserted text and close the troubleshooting card.
 * Otherwise, display an error.
 *
 * @param jba JBA provider.
 * @param fieldValue TextFieldValue with a potential JBA token.
 * @param onTroubleshootEnd Finish troubleshooting with success.
 * @param errorState State to control the display of error.
 * @param loaderState State to control the display of loader.
 * @param textState State to hold the inserted text by a user.
 */
suspend fun submitTroubleshootingToken(
    jba: JetBrainsAccountProvider,
    fieldValue: TextFieldValue,
    onTroubleshootEnd: () -> Unit,
    errorState: MutableState<Boolean>,
    loaderState: MutableState<Boolean>,
    textState: MutableState<TextFieldValue>
) = with(jba) {
    val handledToken = tryHandleIDEToken(fieldValue.text)
    // The error shows only when the token was not handled; a successful attempt also clears an
    // earlier error.
    errorState.value = !handledToken
    // The loader stops on both outcomes.
    loaderState.value = false
    if (!errorState.value) {
        // On failure the typed text stays in the field so it can be corrected.
        textState.value = TextFieldValue("")
        onTroubleshootEnd()
    }
}
