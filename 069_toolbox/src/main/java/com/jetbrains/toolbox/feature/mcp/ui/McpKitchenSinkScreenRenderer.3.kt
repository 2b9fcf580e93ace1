/*
 * Renders parts of the MCP kitchen sink screen: a card for adding a remote MCP server, and the
 * image for a server template. On each composition the card reads the server's current remote
 * login request. That state enables or disables the token field and the add button, and picks a
 * login, cancel or retry button. Pressing add hands the typed token to the caller, while the login
 * buttons start or cancel a request inside changeDatabase blocks.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequest
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.animations.animatedBorder

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// Kitchen sink card for adding a remote MCP server, with its token field,
// login, cancel and retry buttons, and the server image.
@Composable
private fun AvailableRemoteMcpServerCard(
    serverId: DxtServerId,
    templateConfig: McpServerTemplateConfig.Remote,
    onAdd: (String?) -> Unit
) {
    val url = templateConfig.url

    Text(url)

    // Null means no login is in progress for this server.
    val currentRequest = RemoteServerRequest.currentRequest(serverId)

    // Remembered across recompositions and starts empty.
    var token : TextFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    // Editing is allowed only with no request or a failed one, so while a login is pending the
    // input and add button are both disabled.
    val textFieldEnabled = currentRequest == null || currentRequest.isError

    Input(
        value = token,
        onValueChange = { token = it },
        enabled = textFieldEnabled,
        label = "Auth token",
    )

    templateConfig.patUrl?.let { patUrl ->
        Link("Generate personal access token", url = patUrl)
    }


    IconButton(
        GenericImageKeys.add,
        enabled = textFieldEnabled,
        onClick = {
            val inputToken = token.text.takeIf { s -> s.isNotBlank() }
            onAdd(inputToken)
        }
    )

    // Three states: no request shows Login, a pending one shows Cancel with an animated border,
    // and a failed one shows Retry.
    if (currentRequest == null) {
        Button(
            "Login",
            onClick = changeDatabase {
                requestPersonalAccessToken(serverId, templateConfig)
            }
        )
    } else if (!currentRequest.isError) {
        Button(
            "Cancel login",
            modifier = Modifier.animatedBorder(islandCornerRadius),
            onClick = changeDatabase {
                cancelLogin(currentRequest)
            }
        )
    } else {
        Button(
            "Error logging in. Retry?",
            onClick = changeDatabase {
                // Retry first cancels the failed request and then starts a new one in the same
                // changeDatabase block.
                cancelLogin(currentRequest)
                requestPersonalAccessToken(serverId, templateConfig)
            }
        )
    }
}

@Composable
private fun McpServerImage(templateInfo: McpServerTemplateInfo?) {
    // Falls back to the tinted generic logo when the template info or its image is null, and both
    // branches use the same 5-unit size.
    templateInfo?.image?.let { image ->
        Image(image.uiImage, modifier = Modifier.size(5.unit))
    } ?: Image(
        Statics.MCP_LOGO,
        modifier = Modifier.size(5.unit),
        colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
    )
}
