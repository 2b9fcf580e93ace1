package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import kotlin.math.ceil

/**
 * Null by default, so fields outside a submitting scope get default keyboard actions.
 */
val LocalSubmitFunction = compositionLocalOf<(() -> Unit)?> { null }

@Composable
private fun VerifiedTextField(field: TextField) {
    val focusRequester = remember { FocusRequester() }
    val modifiers = field.modifiers.collectAsState()
    val label = field.labelState.collectAsState()
    // Holds selection and composition state, which the field's plain string content cannot carry.
    val tfvm = remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
    val rawTextField = field.contentState.collectAsState()
    // Rebuilding the value only when the field's text differs keeps the caret and selection while
    // typing; an outside text change resets them.
    if (tfvm.value.text != rawTextField.value) {
        tfvm.value = TextFieldValue(rawTextField.value)
    }
    val weight = field.weightState.collectAsState()
    val placeholder = field.placeholderState.collectAsState()
    val autoFocusState = field.autoFocusState.collectAsState()
    val textType = field.textTypeState.collectAsState()

    val visualTransformation = when (textType.value) {
        TextType.Password -> PasswordVisualTransformation()
        else -> VisualTransformation.None
    }

    // Any Disabled modifier disables the input.
    val enabled = modifiers.value.none { it is FieldModifier.Disabled }
    // When several Error modifiers exist, the first one's message is shown.
    val error = modifiers.value.firstOrNull { it is FieldModifier.Error } as FieldModifier.Error?
    val submitFunction = LocalSubmitFunction.current
    // The Go action is offered only when a submit function is provided.
    val keyboardOptions = if (submitFunction != null) {
        KeyboardOptions(imeAction = ImeAction.Go)
    } else {
        KeyboardOptions.Default
    }
    val keyboardActions = if (submitFunction != null) {
        KeyboardActions(onGo = {
            submitFunction.invoke()
        })
    } else {
        KeyboardActions.Default
    }
    val localI18n = LocalI18n.current

    Column(
        Modifier.fillMaxWidth(),
        Arrangement.Top,
        Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Start,
            Alignment.Top
        ) {
            Input(
                value = tfvm.value,
                modifier = (weight.value?.let { Modifier.weight(it) } ?: Modifier).focusRequester(focusRequester),
                onValueChange = remember(field) {
                    { value: TextFieldValue ->
                        tfvm.value = value
                        // The local value is set first so the edit keeps its selection. The field
                        // receives only the text.
                        field.onValueChange(tfvm.value.text)
                    }
                },
                enabled = enabled,
                label = label.value.localize(localI18n),
                placeholder = placeholder.value?.localize(localI18n),
                validationError = error != null,
                visualTransformation = visualTransformation,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions
            )
            // pad the row up to the next whole weight
            weight.value?.let { weight ->
                val requiredSpace = ceil(weight)
                // Whole weights need no spacer, and a zero weight would be rejected. For a weight
                // of 2.5, ceil gives 3 and the spacer takes 0.5.
                if (requiredSpace > weight) {
                    Spacer(Modifier.weight((requiredSpace - weight)))
                }
            }
            // Keyed on the flag, so focus is requested again each time it turns true.
            LaunchedEffect(autoFocusState.value) {
                if (autoFocusState.value) {
                    focusRequester.requestFocus()
                }
            }
        }
        // Always composed, with an empty message when there is no error.
        ValidationError(
            hasError = error != null,
            message = error?.message ?: "",
            modifier = Modifier.padding(top = 1.unit)
        )
    }
}
