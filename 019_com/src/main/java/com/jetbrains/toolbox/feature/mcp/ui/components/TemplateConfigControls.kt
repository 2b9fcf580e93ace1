/*
 * Compose form controls that edit MCP template configuration values, each bound to a
 * FieldDescriptor. A control reads the field's valueState flow, writes back a
 * UserMcpConfigArgument (null when the text is blank) and shows the errorState flow as red text
 * under the label. Text inputs seed a local TextFieldValue once. File and path inputs instead
 * redraw from the flow on every change. The project-path control switches the stored value between
 * a ProjectPathArgument marker and the typed path. Labels join the parameter description with
 * hints built from required, min and max.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shared by every template control below, so they all get the same outer padding.
 */
private val TemplateFieldPaddings = PaddingValues(0.dp, 0.unit)

@Composable
fun PasswordUserConfigField(field: FieldDescriptor) {
    // remember has no key, so the text is read from the flow only on first composition; later
    // writes to valueState from elsewhere do not change what is shown.
    val textFieldValue = remember { mutableStateOf(TextFieldValue(field.valueState.value.asString() ?: "")) }
    val errorState = field.errorState.collectAsState()

    // Each keystroke updates the local text and stores a ValueArgument, or null when blank. Typing
    // only spaces clears the stored value while the field still shows the spaces.
    Field(
        paddingValues = TemplateFieldPaddings,
        label = {
            FieldDescription(field.dxtConfig)
            errorState.value?.let { ErrorText(it) }
        },
        content = {
            Input(
                textFieldValue.value,
                onValueChange = {
                    textFieldValue.value = it
                    field.valueState.value = it.text.asValueArgument()
                },
                visualTransformation = PasswordVisualTransformation()
            )
        }
    )
}

/**
 * Same flow as the password field, without masking.
 */
@Composable
fun StringUserConfigField(field: FieldDescriptor) {
    val textFieldValue = remember { mutableStateOf(TextFieldValue(field.valueState.value.asString() ?: "")) }
    val errorState = field.errorState.collectAsState()

    Field(
        paddingValues = TemplateFieldPaddings,
        label = {
            FieldDescription(field.dxtConfig)
            errorState.value?.let { ErrorText(it) }
        },
        content = {
            Input(
                textFieldValue.value,
                onValueChange = {
                    textFieldValue.value = it
                    field.valueState.value = it.text.asValueArgument()
                }
            )
        }
    )
}

/**
 * The text is stored as typed, with no numeric parsing; min and max only appear in the label hint.
 */
@Composable
fun NumberUserConfigField(field: FieldDescriptor) {
    val textFieldValue = remember { mutableStateOf(TextFieldValue(field.valueState.value.asString() ?: "")) }
    val errorState = field.errorState.collectAsState()

    Field(
        paddingValues = TemplateFieldPaddings,
        label = {
            FieldDescription(field.dxtConfig)
            errorState.value?.let { ErrorText(it) }
        },
        content = {
            Input(
                textFieldValue.value,
                onValueChange = {
                    textFieldValue.value = it
                    field.valueState.value = it.text.asValueArgument()
                }
            )
        }
    )
}

@Composable
fun BooleanUserConfigField(field: FieldDescriptor) {
    val valueState = field.valueState.collectAsState()

    // The checkbox always writes ValueArgument("true") or ("false"), never null, so once toggled
    // the field holds an explicit value.
    Field(
        paddingValues = TemplateFieldPaddings,
        label = {
            FieldDescription(field.dxtConfig)
        },
        content = {
            val label = field.dxtConfig.title
            val value = valueState.value.asBoolean()
            val onValueChange = remember(field) { { value: Boolean -> field.valueState.value = UserMcpConfigArgument.ValueArgument(value.toString()) } }
            Checkbox(
                label,
                checked = value,
                onCheckedChange = onValueChange
            )
        }
    )
}

@Composable
fun FileUserConfigField(field: FieldDescriptor) {
    val valueState = field.valueState.collectAsState()
    val errorState = field.errorState.collectAsState()

    // The shown path comes from the flow, so a blank entry stored as null comes back as "" and the
    // input empties.
    PathInput(
        valueState.value.asString() ?: "",
        onValueChange = remember(field) {
            { value ->
                field.valueState.value = value.asValueArgument()
                value
            }
        },
        paddingValues = TemplateFieldPaddings,
        title = field.dxtConfig.title,
        description = field.dxtConfig.description,
        error = errorState.value,
        trailingIcon = {
            if (field.trailingAction is TrailingAction.Delete) {
                // Delete shows a remove button and Add an add button; any other trailing action
                // shows no icon.
                val onClick = remember(field) { { (field.trailingAction as TrailingAction.Delete).invoke() } }
                RemoveFieldAction(onClick)
            } else if (field.trailingAction is TrailingAction.Add) {
                val onClick = remember(field) { { (field.trailingAction as TrailingAction.Add).invoke() } }
                AddFieldAction(onClick)
            }
        }
    )
}

@Composable
fun PathInputWithProjectPathOption(field: FieldDescriptor) {
    val i18n = LocalI18n.current
    val valueState = field.valueState.collectAsState()
    val errorState = field.errorState.collectAsState()
    // Checked means the stored argument is the project-path marker, whatever the typed text is.
    val isUsingProjectPath = remember { derivedStateOf { valueState.value is UserMcpConfigArgument.ProjectPathArgument } }
    val value = valueState.value
    // Keyed on the stored value, so the text resets whenever it changes. Checking the box stores
    // the marker, asString gives null and the text becomes "". Unchecking then stores null.
    val inputPath = remember(value) { mutableStateOf(value.asString() ?: "") }

    Column(modifier = Modifier.padding(TemplateFieldPaddings)) {
        val label = i18n.tr("Use project directory")
        val checked = isUsingProjectPath.value
        val onCheckedChange = remember(field, inputPath) {
            { useProjectPath: Boolean ->
                updateValue(field, inputPath, useProjectPath)
            }
        }
        Checkbox(label, checked, onCheckedChange = onCheckedChange)
        PathInput(
            inputPath.value,
            onValueChange = remember(inputPath, field) {
                { value ->
                    inputPath.value = value
                    // While the project path is used the input is disabled, and edits stay local
                    // without touching the field.
                    if (!isUsingProjectPath.value) updateValue(field, inputPath, false)
                    value
                }
            },
            paddingValues = PaddingValues(top = DefaultFieldPaddings.calculateTopPadding(), bottom = DefaultFieldPaddings.calculateBottomPadding()),
            modifier = Modifier.sizeIn(maxWidth = 400.dp),
            enabled = !isUsingProjectPath.value,
            title = field.dxtConfig.title,
            description = field.dxtConfig.description,
            hint = i18n.tr("Select…"),
            error = errorState.value,
            trailingIcon = {
                if (field.trailingAction is TrailingAction.Delete) {
                    val onClick = remember(field) { { (field.trailingAction as TrailingAction.Delete).invoke() } }
                    RemoveFieldAction(onClick)
                } else if (field.trailingAction is TrailingAction.Add) {
                    val onClick = remember(field) { { (field.trailingAction as TrailingAction.Add).invoke() } }
                    AddFieldAction(onClick)
                }
            }
        )
    }
}

// Stores either the project-path marker or the typed path (null when blank) in the field.
private fun updateValue(
    field: FieldDescriptor,
    inputPath: MutableState<String>,
    useProjectPath: Boolean
) {
    field.valueState.update {
        if (useProjectPath) {
            // The marker carries an empty string; asString and the checkbox only test its type.
            UserMcpConfigArgument.ProjectPathArgument("")
        } else {
            inputPath.value.takeUnless { it.isBlank() }?.let { UserMcpConfigArgument.ValueArgument(it) }
        }
    }
}

/**
 * Both buttons just forward the click; the caller's lambda decides what adding or removing does.
 */
@Composable
fun AddFieldAction(action: () -> Unit) {
    IconButton(image = GenericImageKeys.add, onClick = action)
}

@Composable
fun RemoveFieldAction(action: () -> Unit) {
    IconButton(image = GenericImageKeys.delete, onClick = action)
}

@Composable
fun StateValueInput(
    placeholder: String,
    state: MutableStateFlow<String?>,
    modifier: Modifier = Modifier,
) {
    // Works on a plain MutableStateFlow rather than a FieldDescriptor, and is seeded once like the
    // text fields above.
    val textFieldValue = remember { mutableStateOf(TextFieldValue(state.value ?: "")) }
    Input(
        textFieldValue.value,
        modifier = modifier,
        onValueChange = remember(state) {
            {
                textFieldValue.value = it
                // Blank text is published as null, so "  " and "" both clear the flow.
                state.value = it.text.takeUnless { it.isBlank() }
            }
        },
        placeholder = placeholder
    )
}

@Composable
private fun ErrorText(error: String) {
    // Drawn in the palette's red status colour.
    Text(
        text = error,
        color = CrystalPalette.Statuses.redText.current,
    )
}

@Composable
private fun FieldDescription(parameter: DxtUserConfigParameter) {
    // For example, description "API key" with required set and max 5 gives "API key. Required, Max
    // 5". The ". " is added only when both parts exist.
    val description = buildString {
        val description = parameter.description
        val fieldHint = fieldHint(parameter, LocalI18n.current)
        if (description != null) {
            append(description)
            if (fieldHint != null) {
                append(". ")
            }
        }
        if (fieldHint != null) {
            append(fieldHint)
        }
    }
    // With neither a description nor a hint, no text is emitted at all.
    if (description.isNotEmpty()) {
        Text(description)
    }
}

/**
 * Null and the project-path marker both give null; callers show "" instead.
 */
private fun UserMcpConfigArgument?.asString(): String? = (this as? UserMcpConfigArgument.ValueArgument)?.value

/**
 * Only a ValueArgument whose text is "true", in any letter case, gives true; null, the marker and
 * any other text give false.
 */
private fun UserMcpConfigArgument?.asBoolean(): Boolean = (this as? UserMcpConfigArgument.ValueArgument)?.value.toBoolean()

/**
 * Text is kept untrimmed, so " a " is stored as " a ", while "" and whitespace-only text give
 * null.
 */
private fun String.asValueArgument(): UserMcpConfigArgument.ValueArgument? = takeUnless { it.isBlank() }?.let {
    UserMcpConfigArgument.ValueArgument(it)
}

/**
 * Hints are listed in the order Required, Min, Max and joined with ", "; the result is null when
 * none apply.
 */
private fun fieldHint(parameter: DxtUserConfigParameter, i18n: I18n) = buildList {
    if (parameter.required) {
        add(i18n.tr("Required"))
    }
    parameter.min?.let {
        add(i18n.tr("Min {{min}}", "min" to it.toString()))
    }
    parameter.max?.let {
        add(i18n.tr("Max {{max}}", "max" to it.toString()))
    }
}.takeIf { it.isNotEmpty() }?.joinToString()
