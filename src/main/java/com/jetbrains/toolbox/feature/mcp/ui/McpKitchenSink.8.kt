package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

// Renders a single user argument; secret values are masked unless showSecrets is set.
@Composable
internal fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
    when (argument) {
        is UserArgumentRequest.ValueArgumentRequest -> {
            if (argument.isSecret && !showSecrets) {
                // A fixed-length mask, so the secret's length is not revealed either.
                Text("********")
            } else {
                Text(argument.value, fontFamily = FontFamily.Monospace)
            }
        }

        is UserArgumentRequest.ProjectPathArgumentRequest -> {
            // The placeholder stands in for the project path; with an empty suffix this shows just
            // "<project_path>".
            Text("<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * The caller owns the state; the same state is passed to AddValueButtons, which reads it and
 * clears it.
 */
@Composable
private fun ValueInput(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    Input(
        value = valueState.value,
        onValueChange = { valueState.value = it },
        enabled = enabled,
        label = "Value",
        modifier = modifier
    )
}

// Adding a value or a secret clears the input afterwards.
@Composable
private fun AddValueButtons(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    onAdd: (UserArgumentRequest) -> Unit,
) {
    HorizontalZebra(1.unit) {
        // Reads the text at click time; an empty input is passed on as an empty value.
        Button(
            text = "Add value",
            enabled = enabled,
            onClick = {
                onAdd(
                    UserArgumentRequest.ValueArgumentRequest(
                        valueState.value.text,
                        isSecret = false
                    )
                )
                valueState.value = TextFieldValue("")
            },
            modifier = Modifier.alignByBaseline()
        )

        Button(
            text = "Add secret",
            enabled = enabled,
            onClick = {
                onAdd(
                    UserArgumentRequest.ValueArgumentRequest(
                        valueState.value.text,
                        isSecret = true
                    )
                )
                valueState.value = TextFieldValue("")
            },
            modifier = Modifier.alignByBaseline()
        )

        // Aligned by baseline so "or" sits level with the button labels.
        Text(
            text = "or",
            modifier = Modifier.alignByBaseline()
        )

        // Adds a project path with an empty suffix and, unlike the value buttons, leaves the typed
        // text in the input.
        Button(
            text = "Add project path",
            enabled = enabled,
            onClick = {
                onAdd(
                    UserArgumentRequest.ProjectPathArgumentRequest(
                        suffix = ""
                    )
                )
            },
            modifier = Modifier.alignByBaseline()
        )
    }
}
