/*
 * Renders a form card for adding a custom remote MCP server. The card keeps its title, URL,
 * transport and requested authorization in remembered Compose state. It hands the authorization
 * state to Authorization, which switches it between OAuth, access token and unsecured and keeps
 * its own kind index and token text. The add button reads all of these values when it is clicked,
 * builds a custom remote server inside changeDatabase and creates an authorization request for it.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.Field

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import androidx.compose.material.Text

// This file shows part 11 of 14 of the McpKitchenSink top-level functions. This part holds the
// card for adding a custom remote MCP server and the authorization section it uses.
// Members used here and declared in other parts:
// private fun titleOf(state: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>): androidx.compose.ui.text.input.TextFieldValue
// private fun setTitle(state: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>, value: androidx.compose.ui.text.input.TextFieldValue)
// private fun urlOf(state: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>): androidx.compose.ui.text.input.TextFieldValue
// private fun setUrl(state: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>, value: androidx.compose.ui.text.input.TextFieldValue)
// fun transportOf(state: androidx.compose.runtime.MutableState<com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport>): com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
// private fun authOf(state: androidx.compose.runtime.MutableState<com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth>): com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
// by name only: authKindOf, accessTokenOf, onAccessTokenChanged, Expandable

/**
 * Section with the ability to add a custom remote MCP server
 */
@Composable
private fun AddCustomRemoteMcpServerCard() {
  // State is remembered so typed values survive recomposition; the title starts with default text
  // and the URL starts empty.
  val title = remember { mutableStateOf(TextFieldValue("My New Server")) }
  val url = remember { mutableStateOf(TextFieldValue("")) }
  // Transport starts as SHTTP and authorization as OAuth until the user picks something else.
  val transport = remember { mutableStateOf(McpRemoteServerTransport.SHTTP) }
  val auth = remember {
    // The explicit type argument widens the state to RemoteServerRequestedAuth, so Authorization
    // can later store AccessToken or Unsecured in it.
    mutableStateOf<RemoteServerRequestedAuth>(RemoteServerRequestedAuth.OAuth)
  }
  Expandable(title = { Text("Add Custom Remote MCP Server") }) {
    Input(titleOf(title), onValueChange = { setTitle(title, it) }, autoFocus = true, placeholder = "Title")
    Input(urlOf(url), onValueChange = { setUrl(url, it) }, placeholder = "URL")
    Field(label = { Text("Transport Type") }) {
      MultipleChoice(
        value = transportOf(transport),
        onValue = { transport.value = it },
        choice("Streamable HTTP", "Use Streamable HTTP POST & GET payloads", true, McpRemoteServerTransport.SHTTP),
        choice(
          "Server-Sent Events (SSE)",
          "Use HTTP + SSE for persistent connection to the MCP server",
          false,
          McpRemoteServerTransport.SSE,
        ),
      )
    }
    // Both flags are true, so all three authorization options are offered; auth is passed as
    // shared state so the add button sees what the user picked here.
    Authorization(supportsAuthorization = true, supportsUnsecured = true, authState = auth)
    // The handler reads state when the button is clicked, not when the card is composed, so it
    // uses the latest title, URL, transport and auth.
    IconButton(GenericImageKeys.add, onClick = changeDatabase {
      val server =
        UserMcpServer
          .newCustomRemote(
            titleOf(title).text,
            UserMcpServerConfig.RemoteConfig(urlOf(url).text, transportOf(transport)),
          )
      // auth.value holds whatever Authorization last wrote, for example an AccessToken carrying
      // the typed token.
      RemoteServerAuthRequest.new(server, auth.value)
    })
  }
}

@Composable
private fun Authorization(
  supportsAuthorization: Boolean,
  supportsUnsecured: Boolean,
  patUrl: String? = null,
  authState: MutableState<RemoteServerRequestedAuth>,
) {
  // The kind index is derived once from the initial auth: OAuth gives 0, AccessToken gives 1,
  // Unsecured gives 2; remember has no keys, so later outside changes to authState do not
  // recompute it.
  val authKind = remember {
    mutableStateOf(
      when (authOf(authState)) {
        // The when has no else branch, so as an expression it must cover every
        // RemoteServerRequestedAuth subtype.
        RemoteServerRequestedAuth.OAuth -> 0
        is RemoteServerRequestedAuth.AccessToken -> 1
        RemoteServerRequestedAuth.Unsecured -> 2
      }
    )
  }
  // Token text is seeded from an existing AccessToken and is otherwise empty; because it is kept
  // apart from authState, switching away and back to 1 restores the text typed earlier.
  val at = remember {
    val initialToken = (authOf(authState) as? RemoteServerRequestedAuth.AccessToken)
    mutableStateOf(TextFieldValue(initialToken?.accessToken ?: ""))
  }
  Field(label = { Text("Authorization") }) {
    MultipleChoice(
      value = authKindOf(authKind),
      onValue = {
        when (it) {
          0 -> authState.value = RemoteServerRequestedAuth.OAuth
          // Choosing 1 builds the AccessToken from the current token text, so a token entered
          // before switching is carried over.
          1 -> authState.value = RemoteServerRequestedAuth.AccessToken(accessTokenOf(at).text)
          else -> authState.value = RemoteServerRequestedAuth.Unsecured
        }
        authKind.value = it
      },
    ) {
      // The flags decide which choices appear; the values 0, 1 and 2 must match the indexes used
      // in the when above.
      if (supportsAuthorization) {
        choice("OAuth", "Open OAuth in browser to approve access", true, 0)
        choice(
          "Personal Access Token",
          "Use Personal Access Token instead of OAuth",
          false,
          1,
        )
      }
      if (supportsUnsecured) {
        choice(
          "Unsecured",
          "Don't authorize when connecting to the server",
          false,
          2,
        )
      }
    }
  }
  // The token input, and the optional link, appear only while kind 1 is selected.
  if (authKindOf(authKind) == 1) {
    Input(
      accessTokenOf(at),
      onValueChange = { onAccessTokenChanged(at, authState, it) },
      placeholder = "Access token",
    )
    // The link is shown only when patUrl is given; it defaults to null, and
    // AddCustomRemoteMcpServerCard does not pass one.
    patUrl?.let {
      Link("Generate personal access token", url = it)
    }
  }
}
