/*
 * Renders a form for requesting a custom remote MCP server, seeded from the first pending request
 * stored in the database. Each field holds its own Compose state, which starts from that request
 * and resets whenever it changes. The inputs are editable only while no request exists. The add
 * button runs a database change that deletes the current request and stores a new one built from
 * the field values.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.CustomRemoteServerRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

// Form for a custom remote MCP server: title, URL, transport and auth kind.
// The add button replaces any pending request with a new one built from the fields.
@Composable
private fun AddCustomRemoteMcpServerCard() {
    // With no stored request, every field starts empty or at its default and stays editable; once
    // a request exists, the form shows it read-only.
    val request: CustomRemoteServerRequest? = CustomRemoteServerRequest.all().firstOrNull()
    val enabled = request == null

    // Keying remember on request drops local edits and reseeds the field whenever a different
    // request, or none, comes back from the database.
    var titleValue by remember(request) {
        mutableStateOf(TextFieldValue(request?.title ?: ""))
    }

    var urlValue by remember(request) {
        mutableStateOf(TextFieldValue(request?.url ?: ""))
    }

    var transport by remember(request) {
        mutableStateOf(request?.transport ?: McpRemoteServerTransport.SHTTP)
    }

    // 0 = OAuth, 1 = access token, 2 = unsecured
    var authKind by remember(request) {
        // Both a missing request and an OAuth request map to 0, so a fresh form defaults to OAuth.
        mutableStateOf(when (request?.auth) {
            is RemoteServerRequestedAuth.AccessToken -> 1
            is RemoteServerRequestedAuth.Unsecured -> 2
            is RemoteServerRequestedAuth.OAuth, null -> 0
        })
    }

    var accessTokenValue by remember(request) {
        mutableStateOf(TextFieldValue((request?.auth as? RemoteServerRequestedAuth.AccessToken)?.token ?: ""))
    }

    Input(value = titleValue, onValueChange = { titleValue = it }, enabled = enabled, label = "Title")
    Input(value = urlValue, onValueChange = { urlValue = it }, enabled = enabled, label = "URL")
    Field(label = { contentColor: Color ->
        Text("Transport", color = contentColor)
      }) {
      val options: List<ToggleButtonItem<McpRemoteServerTransport>> = listOf(
          ToggleButtonItem(McpRemoteServerTransport.SHTTP, "Streamable HTTP"),
          ToggleButtonItem(McpRemoteServerTransport.SSE, "SSE"),
        )
      ToggleButtonGroup(enabled = enabled, options = options, selected = transport, onSelect = { transport = it })
    }
    Field(label = { contentColor: Color ->
        Text("Authentication", color = contentColor)
      }) {
      val authOptions: List<ToggleButtonItem<Int>> = listOf(
          ToggleButtonItem(0, "OAuth"),
          ToggleButtonItem(1, "Access token"),
          ToggleButtonItem(2, "Unsecured"),
        )
      ToggleButtonGroup(enabled = enabled, options = authOptions, selected = authKind, onSelect = { authKind = it })
    }
    // Only the access-token kind needs extra input; OAuth and unsecured add no field, and a token
    // typed earlier stays in state but is not sent.
    when (authKind) {
      1 -> {
        Input(value = accessTokenValue,
          onValueChange = { accessTokenValue = it },
          enabled = enabled,
          label = "Access token"
        )
      }
      else -> {

      }
    }
    // The delegated states are read when the lambda runs, so the new request carries the latest
    // edits; deleting first replaces the old request instead of adding a second one.
    var change: ChangeScope.() -> Unit = change@{
        if (request != null) {
            delete(request)
        }

        // The toggle group only offers 0, 1 or 2, so the error branch is reached only if authKind
        // gets some other value; for example, kind 1 with token "abc" yields AccessToken("abc").
        CustomRemoteServerRequest.new(titleValue.text, urlValue.text, transport, when (authKind) {
          0 -> RemoteServerRequestedAuth.OAuth
          1 -> RemoteServerRequestedAuth.AccessToken(token = accessTokenValue.text)
          2 -> RemoteServerRequestedAuth.Unsecured
          else -> error("Unknown auth kind: $authKind")
        })
    }

    // Unlike the inputs and toggles, the button takes no enabled flag, so clicking it rebuilds the
    // request even while the fields are locked.
    IconButton(imageKey = GenericImageKeys.Add, onClick = changeDatabase(change = change))
}
