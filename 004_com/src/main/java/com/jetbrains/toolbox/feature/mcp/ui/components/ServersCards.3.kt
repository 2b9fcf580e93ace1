/*
 * Compose panels for adding MCP servers from a template or from hand-written JSON. The stdio panel
 * builds a view model from the parameter map and renders one input per field, picked by parameter
 * type. Its Add button follows the model's validity flow, and the click checks validity again
 * before passing the built config to onCreate. The HTTP panel edits JSON through a form object
 * that reports errors back into local state. Once that form exposes a config, the panel offers a
 * bearer-token field that is saved for the server URL after the server is added.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun StdioTemplateEditingPanel(
    parameters: Map<String, DxtUserConfigParameter>, onCreate: (UserMcpServerConfig.StdioTemplateConfig) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val i18n = LocalI18n.current
        val coroutineScope = rememberCoroutineScope()
        // remember has no keys, so the model is built once with the first i18n, scope and
        // parameters, and later changes to parameters are not picked up.
        val uiModel = remember { StdioTemplateEditorViewModel(i18n, coroutineScope, parameters) }

        val isFormValid by uiModel.formIsValid.collectAsState()

        val fields by uiModel.fields.collectAsState()
        fields.forEach {
            // Every parameter type has a branch, and STRING is split on the sensitive flag so
            // secret values get a password field.
            when (it.dxtConfig.type) {
                DxtUserConfigParameterType.STRING -> {
                    if (it.dxtConfig.sensitive) {
                        PasswordUserConfigField(it)
                    } else {
                        StringUserConfigField(it)
                    }
                }
                DxtUserConfigParameterType.NUMBER -> NumberUserConfigField(it)
                DxtUserConfigParameterType.BOOLEAN -> BooleanUserConfigField(it)
                DxtUserConfigParameterType.FILE -> FileUserConfigField(it)
                // DIRECTORY parameters use the path input that also offers a project path.
                DxtUserConfigParameterType.DIRECTORY -> PathInputWithProjectPathOption(it)
            }
        }

        Button(
            text = LocalI18n.current.tr("Add Server"),
            enabled = isFormValid,
            onClick = {
                if (uiModel.validate()) {
                    onCreate(uiModel.toConfig())
                }
            })
    }
}

@Composable
fun HttpTemplateEditingPanel(
    onCreate: (String) -> Unit
) {
    val i18n = LocalI18n.current
    // The token is kept outside the zebra layout; null means no token is loaded or entered yet,
    // which shows the Configure button instead of the field.
    val authToken = remember { mutableStateOf<String?>(null) }

    VerticalZebra(verticalPadding = 1.5.unit) {
        val scope = rememberCoroutineScope()
        Text(text = i18n.tr("You can add any compatible HTTP MCP server manually."))
        Text(text = i18n.tr("Enter server configuration as JSON:"))
        // The starter JSON is built once with tab indentation and holds a name key and a url key.
        val initialJson = remember {
            "{\n" +
            '\t' + "\"name\": \"mcp-name\",\n" +
            '\t' + "\"url\": \"https://your.remote.endpoint/mcp\"\n" +
            '}'
        }

        var isValid by remember { mutableStateOf(true) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        // The callback treats a null message as valid; isValid starts true, so Add is enabled
        // before the form first reports.
        val formState = remember { ManualHttpConfigForm(initialJson, i18n, scope) {
            errorMessage = it
            isValid = errorMessage == null
        } }

        Column(Modifier.padding(bottom = 1.unit)) {
            JsonEditor(
                editorState = formState.editorState,
                label = i18n.tr("Custom Remote MCP Server") + " *",
                error = !isValid,
                caption = errorMessage
            )
        }
        // The host notice and the token controls appear only while the form holds a config.
        formState.config?.let {
            // Hosts of the official MCP servers
            val jbAuthDefinition = setOf(
                "primary-host.example",
                "secondary-host.example"
            )

            // This is an exact host match, so a subdomain of a listed host does not show the
            // notice.
            if (it.url.host in jbAuthDefinition) {
                Text(
                    i18n.tr(
                        "You are connecting to the official JetBrains MCP server." +
                        " Some tools on this server are only available to subscribers of the AI Assistant paid plan."
                    )
                )
            }

            if (authToken.value == null) {
                Button(text = i18n.tr("Configure Authentication"), onClick = {
                    scope.launch {
                        // If the lookup returns null, authToken stays null and the Configure
                        // button is shown again.
                        authToken.value = McpSecretsProvider.getMcpServersSecrets().getAuthToken(it.url.toString())
                    }
                })
            } else {
                TextField(
                    label = i18n.pluralize("Bearer Token", "Bearer Tokens", 1),
                    value = authToken.value.orEmpty(),
                    onValueChange = { newValue -> authToken.value = newValue.trim() },
                    enabled = true,
                    maxCharacters = 3000
                )
            }
        }

        Button(
            text = i18n.tr("Add Server"),
            enabled = isValid,
            onClick = {
                if (formState.validate()) {
                    // onCreate receives the raw editor text, not the parsed config.
                    onCreate(formState.editorState.text.toString())
                    authToken.value?.let {
                        scope.launch {
                            // The token is stored under the same URL string that Configure
                            // Authentication uses for lookup, so a later lookup for this server
                            // finds it.
                            val url = formState.toConfig().url.toString()
                            val secretsProvider = McpSecretsProvider.getMcpServersSecrets()
                            secretsProvider.setAuthToken(url, it)
                        }
                    }
                }
            }
        )
    }
}

/**
 * This private section shows only the config's name, inside padded zebra rows.
 */
@Composable
private fun CustomServerConfigSection(
    config: UserMcpServerConfig, i18n: I18n
) {
    VerticalZebra(verticalPadding = 1.unit, modifier = Modifier.padding(horizontal = 2.unit, vertical = 2.unit)) {
        Text(text = i18n.tr("Name") + ": " + config.name)
    }
}
