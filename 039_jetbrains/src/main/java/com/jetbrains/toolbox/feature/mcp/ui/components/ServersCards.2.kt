/*
 * Two composables gather the inputs for adding an MCP server from a template. The stdio panel
 * keeps a StdioTemplateEditorViewModel that owns the field list and the form's validity flag. It
 * draws one input per parameter, chosen by type, and passes the view model's config to onCreate.
 * The HTTP panel holds a single token in local Compose state and passes that string straight to
 * onCreate.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Builds a form from the parameter map; the server is created only when validation passes.
@Composable
fun StdioTemplateEditingPanel(
    parameters: Map<String, DxtUserConfigParameter>,
    onCreate: (UserMcpServerConfig.StdioTemplateConfig) -> Unit
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        val i18n = LocalI18n.current
        val scope = rememberCoroutineScope()
        // Remember has no keys here, so the view model is built once per composition. Later
        // changes to parameters, i18n or scope do not reach it.
        val uiModel = remember { StdioTemplateEditorViewModel(i18n, scope, parameters) }
        // collectAsState subscribes to the view model's flows, so a change in validity or in the
        // field list recomposes this panel.
        val isValid by uiModel.formIsValid.collectAsState()
        val fields by uiModel.fields.collectAsState()
        for (field in fields) {
            // String parameters split on the sensitive flag into masked or plain input. Directory
            // parameters get a path input that also offers a project path.
            when (field.dxtConfig.type) {
                DxtUserConfigParameterType.STRING -> {
                    if (field.dxtConfig.sensitive) {
                        PasswordUserConfigField(field)
                    } else {
                        StringUserConfigField(field)
                    }
                }

                DxtUserConfigParameterType.NUMBER -> {
                    NumberUserConfigField(field)
                }

                DxtUserConfigParameterType.BOOLEAN -> {
                    BooleanUserConfigField(field)
                }

                DxtUserConfigParameterType.FILE -> {
                    FileUserConfigField(field)
                }

                DxtUserConfigParameterType.DIRECTORY -> {
                    PathInputWithProjectPathOption(field)
                }
            }
        }
        Button(
            text = LocalI18n.current.tr("Add Server"),
            enabled = isValid,
            onClick = remember(uiModel, onCreate) {
                {
                    // Validation runs again at click time, so the config is built only if the form
                    // passes at that moment, not just at the last recomposition.
                    if (uiModel.validate()) {
                        onCreate(uiModel.toConfig())
                    }
                }
            },
        )
    }
}

// Collects an authentication token and hands it to onCreate.
@Composable
fun HttpTemplateEditingPanel(
    onCreate: (String) -> Unit,
) {
    val i18n = LocalI18n.current
    // The token stays null until the user edits the field and survives recomposition.
    val authToken: MutableState<String?> = remember {
        mutableStateOf(null)
    }
    VerticalZebra(
        zebraHeight = 1.5.unit
    ) {
        PasswordInputField(
            label = i18n.tr("Authentication token (Bearer)"),
            value = authToken.value,
            onChange = { authToken.value = it }
        )
        zebraRow {
            Button(
                text = i18n.tr("Add Server"),
                onClick = {
                    onCreate(authToken.value ?: "")
                }
            )
        }
    }
}
