/*
 * Shows a dialog that asks the user for one text value, masked when the input type is a password.
 * The entered text is kept as local state, seeded from initialValue, and both input variants write
 * each edit back to it. Confirming passes the current text to onConfirmRequest, and cancelling
 * only calls onDismissRequest.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.PasswordInput
import com.jetbrains.toolbox.ui.LocalI18n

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
    onConfirmRequest: (value: String?) -> Unit
) {
    val i18n = LocalI18n.current
    // Kept with remember so typed text survives recomposition. It has no key, so a later change to
    // initialValue does not reset the field, and a null initialValue starts it empty.
    var textState by remember { mutableStateOf(TextFieldValue(initialValue ?: "")) }

    // The remembered onOk lambda reads textState when it is clicked, so it sends the latest typed
    // text rather than the text from when the lambda was made.
    Dialog(
        okButtonText = confirmButtonText.localize(i18n),
        onOk = remember(onConfirmRequest) { { onConfirmRequest(textState.text) } },
        cancelButtonText = dismissButtonText.localize(i18n),
        onCancel = remember (onDismissRequest) { { onDismissRequest() } },
        title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) },
        styledVerticalZebra = {
            VerticalZebra(1.unit) {
                DescriptionList(content, 1.unit, remember { {} })

                // Only PASSWORD gets the masked field; every other InputType uses a plain Input.
                when (inputType){
                    InputType.PASSWORD -> PasswordInput(
                        text = textState,
                        style = Color.Transparent,
                        onValueChange = remember { { textState = it } }
                    )

                    else -> Input(
                        text = textState,
                        style = Color.Transparent,
                        onValueChange = remember { { textState = it } }
                    )
                }
            }
        })
}
