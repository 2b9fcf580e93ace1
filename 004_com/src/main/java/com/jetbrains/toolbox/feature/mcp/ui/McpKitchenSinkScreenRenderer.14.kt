/*
 * Shows and edits environment variables kept in a shared SnapshotStateMap from variable name to
 * UserArgumentRequest. Existing entries are listed one row per key. A separate editor holds the
 * typed name and value in remembered state and passes the value state down to an input and a set
 * of add buttons. Each button builds a request and hands it back up, where it is written into the
 * map under the typed name. Because the map is snapshot state, each write recomposes the listing.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input

@Composable
private fun EnvironmentVariablesSection(
    env: SnapshotStateMap<String, UserArgumentRequest>, showSecrets: Boolean, enabled: Boolean,
) {
    // When the map is empty, nothing is drawn, not even the column.
    if (env.isNotEmpty()) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                env.forEach { (key, value) ->
                    HorizontalZebra {
                        // Each row reads "KEY =" in monospace before the argument, so key PATH
                        // shows as "PATH =".
                        Text(
                            text = "$key =",
                            fontFamily = FontFamily.Monospace,
                        )

                        // showSecrets is passed through unchanged, so how a secret value is
                        // displayed is left to Argument.
                        Argument(
                            argument = value,
                            showSecrets = showSecrets,
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun NewEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>, enabled: Boolean,
) {
    // The name uses a delegated local. The value is kept as a MutableState object so ValueInput
    // and AddValueButtons can share it: one writes to it and the other reads and clears it.
    var variableName by remember { mutableStateOf(TextFieldValue("")) }
    val valueState = remember { mutableStateOf(TextFieldValue("")) }

    HorizontalZebra {
        Input(
            value = variableName,
            onTextChange = { variableName = it },
            modifier = Modifier.alignByBaseline(),
            enabled = enabled,
            label = "Variable name",
        )

        Text(
            text = "=",
            modifier = Modifier.alignByBaseline(),
            fontFamily = FontFamily.Monospace,
        )

        ValueInput(
            valueState = valueState,
            enabled = enabled,
            modifier = Modifier.alignByBaseline(),
        )
    }

    // The buttons sit below the input row. Assigning to an existing key replaces that entry, and
    // an empty name field stores the entry under the key "".
    AddValueButtons(
        valueState = valueState,
        enabled = enabled,
        onAdd = {
            // Store the entry under the typed name, then clear the name field
            env[variableName.text] = it
            variableName = TextFieldValue("")
        },
    )
}

@Composable
private fun ValueInput(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Delegating to the shared state means each keystroke lands in the same object the add buttons
    // read.
    var value by valueState

    Input(
        value = value,
        onTextChange = { value = it },
        modifier = modifier,
        enabled = enabled,
    )
}

@Composable
private fun AddValueButtons(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean, onAdd: (UserArgumentRequest) -> Unit,
) {
    HorizontalZebra {
        Button(
            text = "Add value",
            modifier = Modifier.alignByBaseline(),
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text, false))
                valueState.value = TextFieldValue("")
            },
        )

        Button(
            text = "Add secret",
            modifier = Modifier.alignByBaseline(),
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text, true))
                valueState.value = TextFieldValue("")
            },
        )

        Text(
            text = "or",
            modifier = Modifier.alignByBaseline(),
        )

        Button(
            text = "Add project path",
            modifier = Modifier.alignByBaseline(),
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ProjectPathArgumentRequest(""))
            },
        )
    }
}
