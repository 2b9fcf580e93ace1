/*
 * Shows a modal dialog that collects one text value from the user. The title is built by passing
 * the provider name and the localized title to prefixedDialogTitle, and the body stacks a
 * description list above a single input field. Both input variants write into one remembered text
 * state, and the confirm button hands that state's current text to onConfirmRequest.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun InputDialog(
    providerName: String?,
    initialValue: String?,
    inputType: InputType,
    title: LocalizableString,
    content: List<DescriptionTree>,
    confirmButtonText: LocalizableString,
    dismissButtonText: LocalizableString,
    onDismissRequest: () -> Unit,
    onConfirmRequest: (String) -> Unit
) {
    val i18n = LocalI18n.current
    // The state is remembered with no keys, so a later change to initialValue does not reset text
    // the user has typed. A null initialValue starts the field empty.
    var textState by remember { mutableStateOf(TextFieldValue(initialValue ?: "")) }

    Dialog(
        confirmButtonText = confirmButtonText.localize(i18n),
        confirmButtonClick = { onConfirmRequest(textState.text) },
        dismissButtonText = dismissButtonText.localize(i18n),
        dismissButtonClick = { onDismissRequest() },
        title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) },
        content = {
            VerticalZebra(1.unit) {
                // Each description item passed to this lambda runs its own action at once.
                DescriptionList(content, 1.unit) { it.action.execute() }
                // Only PASSWORD gets the masked field; every other InputType falls through to the
                // plain Input. Both update the same textState.
                if (inputType == InputType.PASSWORD) {
                    PasswordInput(value = textState, onValueChanged = { textState = it })
                } else {
                    Input(value = textState, onValueChanged = { textState = it })
                }
            }
        }
    )
}
