/*
 * Renders the body of a card for an available MCP server template, and provides small helpers that
 * read and write the Compose state behind related cards. The card always shows the template's
 * image, id and title, and shows the details and the add controls only while `expanded` is true.
 * Each add control gets an `onAdd` callback built with `changeDatabase`, which writes the new
 * server or request in a database change. The path-input helpers store the typed text or toggle
 * first and then decide whether to report an argument through `onChange`. The remote-request
 * helpers delete and create `RemoteServerRequest` entities inside one `ChangeScope`.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
private fun ColumnScope.AvailableMcpServerCardContent(template: McpServerTemplate, expanded: MutableState<Boolean>) {
    HorizontalZebra(1.unit) {
        McpServerImage(template.info)
        Text(text = template.templateId, fontFamily = FontFamily.Monospace)
        // Nullable info fields such as title, description and homepage are skipped rather than
        // shown as empty text.
        template.info.title?.let { title ->
            Text(text = title)
        }
    }
    if (expanded.value) {
        template.info.description?.let { description ->
            Text(text = description)
        }
        template.info.homepage?.let { homepage ->
            Link("Homepage", url = homepage)
        }
        when (val config = template.config) {
            is McpServerTemplateConfig.Stdio -> {
                // The stdio config chosen on the card becomes a new stdio server under the
                // template id, created in the change scope that `changeDatabase` supplies as
                // `this`.
                val onAdd = changeDatabase { stdioConfig: UserMcpServerConfig.StdioTemplateConfig ->
                    UserMcpServer.newStdio(this, template.templateId, null, stdioConfig)
                }
                AvailableStdioMcpServerCard(config, onAdd)
            }

            is McpServerTemplateConfig.Remote -> {
                val templateId = template.templateId
                // Without a token the server is added unsecured; with one, a server request is created.
                val onAdd = changeDatabase { authToken: String? ->
                    if (authToken == null) {
                        // The unsecured auth config is created in the same change as the server
                        // that uses it.
                        UserMcpServer.newRemote(this, template.templateId, null, RemoteServerAuthConfig.newUnsecured(this))
                    } else {
                        // `config` is smart-cast to `McpServerTemplateConfig.Remote` here, so the
                        // request carries the remote template config along with the token.
                        RemoteServerRequest.new(this, template.templateId, config, null, authToken)
                    }
                }
                AvailableRemoteMcpServerCard(templateId, config, onAdd)
            }
        }
    }
}

private fun availableStdioMcpServerCardLambda2(workingDirectory: MutableState<UserMcpConfigArgument?>) =
    workingDirectory.value

private fun availableStdioMcpServerCardLambda3(workingDirectory: MutableState<UserMcpConfigArgument?>, it: UserMcpConfigArgument?) {
    workingDirectory.value = it
}

/**
 * Narrows the argument to non-null and forwards it to the nullable setter.
 */
private fun availableStdioMcpServerCardLambda4(workingDirectory: MutableState<UserMcpConfigArgument?>, it: UserMcpConfigArgument) {
    availableStdioMcpServerCardLambda3(workingDirectory, it)
}

@Composable
private fun RowScope.availableStdioMcpServerCardLambda5(
    parameterName: String,
    parameter: DxtUserConfigParameter,
    value: SnapshotStateList<UserMcpConfigArgument>,
) {
    Text(text = parameterName, fontFamily = FontFamily.Monospace)
    UserConfigParameter(parameter, value)
}

/**
 * Clearing before adding leaves exactly one argument in the list after each call. For example,
 * calling it twice with A and then B leaves only B, not A and B.
 */
private fun userConfigParameterLambda0(argumentState: SnapshotStateList<UserMcpConfigArgument>, it: UserMcpConfigArgument) {
    argumentState.clear()
    argumentState.add(it)
}

private fun userConfigParameterLambda1(argumentState: SnapshotStateList<UserMcpConfigArgument>, it: UserMcpConfigArgument) {
    argumentState.clear()
    argumentState.add(it)
}

private fun pathInputLambda1(useProjectPath: MutableState<Boolean>) =
    useProjectPath.value

private fun pathInputLambda2(useProjectPath: MutableState<Boolean>, it: Boolean) {
    useProjectPath.value = it
}

private fun pathInputLambda4(inputPath: MutableState<String>) =
    inputPath.value

private fun pathInputLambda5(inputPath: MutableState<String>, it: String) {
    inputPath.value = it
}

/**
 * The toggle is written first and then read back, so `onChange` fires only when project path is
 * switched on. Switching it off reports nothing until new text is typed.
 */
private fun pathInputLambda6(onChange: (UserMcpConfigArgument) -> Unit, useProjectPath: MutableState<Boolean>, it: Boolean) {
    pathInputLambda2(useProjectPath, it)
    if (pathInputLambda1(useProjectPath)) {
        onChange(UserMcpConfigArgument.ProjectPathArgument(""))
    }
}

/**
 * The text is always stored, but it is reported only while project path is off. For example,
 * typing "/tmp" with the toggle off stores "/tmp", sends `ValueArgument("/tmp")` and returns
 * "/tmp" unchanged.
 */
private fun pathInputLambda6(
    onChange: (UserMcpConfigArgument) -> Unit,
    inputPath: MutableState<String>,
    useProjectPath: MutableState<Boolean>,
    it: String,
): String {
    pathInputLambda5(inputPath, it)

    if (!pathInputLambda1(useProjectPath)) {
        onChange(UserMcpConfigArgument.ValueArgument(it))
    }

    return it
}

private fun availableRemoteMcpServerCardLambda1(token: MutableState<TextFieldValue>) =
    token.value

private fun availableRemoteMcpServerCardLambda2(token: MutableState<TextFieldValue>, it: TextFieldValue) {
    token.value = it
}

private fun availableRemoteMcpServerCardLambda3(token: MutableState<TextFieldValue>, it: TextFieldValue) {
    availableRemoteMcpServerCardLambda2(token, it)
}

private fun availableRemoteMcpServerCardLambda6(templateId: String, templateConfig: McpServerTemplateConfig.Remote, change: ChangeScope) {
    // Creates a request with both trailing arguments null.
    RemoteServerRequest.new(change, templateId, templateConfig, null, null)
}

private fun availableRemoteMcpServerCardLambda7(currentRequest: RemoteServerRequest, change: ChangeScope) {
    change.delete(currentRequest)
}

/**
 * Deleting and creating in the same change scope replaces the current request within one database
 * change.
 */
private fun availableRemoteMcpServerCardLambda8(currentRequest: RemoteServerRequest, templateId: String, templateConfig: McpServerTemplateConfig.Remote, change: ChangeScope) {
    change.delete(currentRequest)
    RemoteServerRequest.new(change, templateId, templateConfig, null, null)
}

/**
 * Reads and writes the title field's state. Keeping the whole `TextFieldValue` holds the cursor
 * and selection along with the text.
 */
private fun addCustomStdioMcpServerCardLambda1(title: MutableState<TextFieldValue>) =
    title.value

private fun addCustomStdioMcpServerCardLambda2(title: MutableState<TextFieldValue>, it: TextFieldValue) {
    title.value = it
}
