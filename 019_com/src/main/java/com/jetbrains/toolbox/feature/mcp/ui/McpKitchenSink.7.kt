/*
 * Builds the Compose cards for adding MCP servers and the icon shown for a server template. The
 * remote card keeps a title and an auth-mode selection, then hands both to onAddClick inside a
 * changeDatabase handler. The custom stdio card seeds its editable fields from the request that
 * CustomStdioServerRequest.singleOrNull() returns, if any. Each recomposition it rebuilds a
 * CustomStdioServerRequest from the edited values and validates it, and that validation decides
 * whether the add button is enabled and what its tooltip says. Its state is remembered with the
 * request as key, so a different request resets every field except the secret-visibility toggle.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun AvailableRemoteMcpServerCard(templateId: DxtServerId, templateConfig: McpServerTemplateConfig.Remote) {
    Text(text = templateConfig.url)
    // The mode starts as OAuth when the template supports authorization and falls back to
    // Unsecured otherwise. The state holder itself, not its value, is shared, so whatever
    // Authorization selects is what onAddClick later reads.
    val selectedMode = remember { mutableStateOf<RemoteServerRequestedAuth>(if (templateConfig.supportsAuthorization) RemoteServerRequestedAuth.OAuth else RemoteServerRequestedAuth.Unsecured) }
    var customServerTitle by remember { mutableStateOf(TextFieldValue("")) }

    Input(
        value = customServerTitle,
        onValueChange = { customServerTitle = it },
        label = "Title",
    )

    // The supported modes and patUrl come straight from the template config, and selectedMode is
    // passed as a writable holder.
    Authorization(templateConfig.supportsAuthorization, templateConfig.supportsUnsecured, templateConfig.patUrl, selectedMode)

    IconButton(
        key = GenericImageKeys.add,
        onClick = changeDatabase {
            // customServerTitle is a delegated property, so the lambda reads the title when the
            // click runs, not when the card was composed.
            onAddClick(templateId, selectedMode, customServerTitle)
        }
    )
}

@Composable
fun McpServerImage(templateInfo: McpServerTemplateInfo?) {
    // A null templateInfo and a template without an image are treated alike and both get the
    // fallback logo.
    val img = templateInfo?.image
    if (img == null) {
        // The fallback logo is tinted with the theme's primary text colour. A template image is
        // drawn untinted, and both branches use the same 5-unit size.
        Image(
            Statics.MCP_LOGO,
            modifier = Modifier.size(5.unit),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        )
    } else {
        Image(
            img.uiImage,
            modifier = Modifier.size(5.unit),
        )
    }
}

@Composable
private fun AddCustomStdioMcpServerCard() {
    // Every remembered value below is keyed on this result, so a new request discards the user's
    // edits and reloads the request's values.
    val requestedRegistration = CustomStdioServerRequest.singleOrNull()
    val customServerTitle = remember(requestedRegistration) {
        // With no request the title defaults to "My New Server". Note that validation later uses
        // the request's title, not this edited one.
        mutableStateOf(TextFieldValue(requestedRegistration?.title ?: "My New Server"))
    }

    val workingDirectory = remember(requestedRegistration) {
        mutableStateOf(requestedRegistration?.workingDirectory)
    }

    val executable = remember(requestedRegistration) {
        mutableStateOf(requestedRegistration?.command)
    }

    val commandLineArgs = remember(requestedRegistration) {
        // The requested arguments are copied into a snapshot list so edits recompose the list
        // input, and the list starts empty when there is no request.
        requestedRegistration?.arguments?.toMutableStateList() ?: mutableStateListOf()
    }

    val environment = remember(requestedRegistration) {
        // The request's env entries are copied into a new observable map, so editing here changes
        // only the map, not the request.
        mutableStateMapOf<String, String>().also { map ->
            requestedRegistration?.env?.let { map.putAll(it) }
        }
    }

    // Not keyed on the request, so whether secrets are shown survives a request change.
    val displaySecrets = remember { mutableStateOf(false) }

    // The animated border marks the card while a request is pending.
    Expandable(
        modifier = if (requestedRegistration != null)
            Modifier.animatedBorder(IslandCornerRadius)
        else Modifier,
        header = {
            Text("Add custom stdio server")
        },
        content = {
            Input(
                value = customServerTitle.value,
                onValueChange = { customServerTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = "Title",
            )
            Input(
                value = workingDirectory.value ?: "",
                onValueChange = { workingDirectory.value = it },
                placeholder = "This shortens relative links",
                modifier = Modifier.fillMaxWidth(),
                label = "Working directory",
                secondaryLabelActions = {
                    requestedRegistration?.workingDirectory?.let {
                        // Each "Request" button appears only when the request carries that field,
                        // and it restores the requested value over the user's edit.
                        TertiaryButton("Request", isSmall = true, onClick = {
                            workingDirectory.value = it
                        })
                    }
                }
            )

            Input(
                value = executable.value ?: "",
                onValueChange = { executable.value = it },
                placeholder = "Path to Python...",
                modifier = Modifier.fillMaxWidth(),
                label = "Command",
                secondaryLabelActions = {
                    requestedRegistration?.command?.let {
                        TertiaryButton("Request", isSmall = true, onClick = {
                            executable.value = it
                        })
                    }
                }
            )

            val argumentsValidator: (String) -> String? = requestedRegistration?.let { request ->
                { it ->
                    if (request.acceptsArgument(it)) null
                    else "Not a part of request"
                }
            } ?: { null }

            EditableListInput(
                values = commandLineArgs,
                modifier = Modifier.fillMaxWidth(),
                label = "Normal arguments",
                secondaryLabelActions = {
                    requestedRegistration?.arguments?.let {
                        // Replaces the list wholesale with the requested arguments. The list's
                        // validator marks any entry that request.acceptsArgument rejects with "Not
                        // a part of request", and with no request every entry passes.
                        TertiaryButton("Request", isSmall = true, onClick = {
                            commandLineArgs.clear()
                            commandLineArgs.addAll(it)
                        })
                    }
                },
                validator = argumentsValidator
            )

            EditableMapInput(
                value = environment,
                modifier = Modifier.fillMaxWidth(),
                label = "Normal environment variables",
                secondaryLabelActions = {
                    requestedRegistration?.env?.let {
                        // Clearing first drops keys that are not in the request. Both map inputs
                        // share this one map, and the secret one masks only the keys that
                        // request.isSecret accepts, so with no request nothing is masked.
                        TertiaryButton("Request", isSmall = true, onClick = {
                            environment.clear()
                            environment.putAll(it)
                        })
                    }
                },
            )

            EditableMapInput(
                value = environment,
                modifier = Modifier.fillMaxWidth(),
                label = "Secret environment variables",
                secrets = environment.keys.filter { requestedRegistration?.isSecret(it) ?: false }.toSet(),
                displaySecrets = displaySecrets.value,
                onDisplaySecretsChanged = { displaySecrets.value = it },
                secondaryLabelActions = {},
            )

            var validation = CustomStdioServerRequest(
                requestedRegistration?.title,
                workingDirectory.value,
                executable.value,
                commandLineArgs.toTypedArray(),
                environment,
                requestedRegistration?.secrets ?: arrayOf()
            ).validate()

            if (requestedRegistration == null) {
                // With no request the card offers to open the request dialog instead of showing a
                // match status. Validation combines the request's title and secrets with the
                // current working directory, command, arguments and environment.
                TertiaryButton(
                    text = "Show request dialog",
                    onClick = {
                        requestAddMcpServerButton()
                    },
                )
            } else {
                // The success note shows only when a request exists, since without one there is
                // nothing to match against.
                if (validation is ValidationResult.Success) {
                    Text(
                        StatusMessageType.Success,
                        text = "Shapes match the request",
                    )
                }
            }

            val message = (validation as? ValidationResult.Error)?.error

            IconButton(
                key = GenericImageKeys.add,
                onClick = {
                    if (requestedRegistration != null) {
                        // The add button is enabled only on ValidationResult.Success, and its
                        // tooltip carries the error text otherwise. Even when it is enabled, a
                        // click calls addMcpServerButton only if a request exists.
                        addMcpServerButton()
                    }
                },
                enabled = validation is ValidationResult.Success,
                tooltip = message
            )
        },

    )
}
