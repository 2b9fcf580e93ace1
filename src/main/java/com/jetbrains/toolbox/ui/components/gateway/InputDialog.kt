/*
 * Shows a dialog that collects one string, with the given descriptions above a single text field
 * whose value is held in Compose state here. Confirming hands the field's current text to
 * onConfirmRequest, while dismissing only calls onDismissRequest. The title is built by
 * prefixedDialogTitle from the provider name and the localized title. The input type only decides
 * whether typed characters are masked.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator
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
    // The remember call has no key, so initialValue is read only on first composition: null gives
    // an empty field, and later changes to initialValue do not reset what the user typed.
    var textState by remember { mutableStateOf(TextFieldValue(initialValue.orEmpty())) }

    // The confirm lambda reads textState when it is clicked, so it sends the latest text rather
    // than the text from the composition that built it.
    Dialog(
         primaryButton = confirmButtonText.localize(i18n),
         onPrimaryAction = remember(onConfirmRequest) {
            { _: EventGenerator -> onConfirmRequest(textState.text) }
        },
         dismissButton = dismissButtonText.localize(i18n),
         onDismissAction = remember(onDismissRequest) {
            { _: EventGenerator -> onDismissRequest() }
        },
         titleContent = {
            Text(text = prefixedDialogTitle(providerName, title.localize(i18n)))
        },
         content = {
            VerticalZebra(1.unit) {
                DescriptionList(content)
                // Storing the whole TextFieldValue keeps the cursor and selection, and without
                // this write-back the field would not show keystrokes.
                Input(
                    value = textState,
                    onValueChange = { textState = it },
                    visualTransformation = inputType.toVisualTransformation()
                )
            }
        }
    )
}

/**
 * A password is typed unseen; every other kind of input shows as typed.
 */
private fun InputType.toVisualTransformation(): VisualTransformation =
    if (this == InputType.PASSWORD) PasswordVisualTransformation() else VisualTransformation.None
