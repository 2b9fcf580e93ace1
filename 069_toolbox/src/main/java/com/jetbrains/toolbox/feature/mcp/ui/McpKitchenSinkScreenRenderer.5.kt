/*
 * Renders pieces of an MCP settings screen: a read-only view of one user argument, a value field
 * with buttons that append argument requests through a callback, and a card for entering a custom
 * remote server. The field and the buttons share one MutableState<TextFieldValue>. The buttons
 * read its text and clear it before calling onAdd. The card reads the pending
 * CustomRemoteServerRequest, if any, and seeds local form state from it. On submit it turns that
 * state into an auth choice and a McpRemoteServerConfig and passes them to complete on that
 * request.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.CustomRemoteServerRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.ui.components.ErrorMessage
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Project paths show a literal placeholder followed by their suffix. Secret values are masked
 * unless showSecrets is true, so a keyring value with empty text still appears as asterisks.
 */
@Composable
private fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
  when (argument) {
    is UserArgumentRequest.ProjectPathArgumentRequest -> Text(text = "<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)

    is UserArgumentRequest.ValueArgumentRequest -> {
      if (argument.isSecret && !showSecrets) {
        Text(text = "********")
      } else {
        Text(text = argument.value, fontFamily = FontFamily.Monospace)
      }
    }
  }
}

/**
 * Each edit is written straight back into the shared state, so AddValueButtons sees the current
 * text when a button is clicked.
 */
@Composable
private fun ValueInput(
  valueState: MutableState<TextFieldValue>,
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {
  Input(
    value = valueState.value,
    onValueChange = { valueState.value = it },
    placeholderText = "Value",
    enabled = enabled,
    modifier = modifier,
  )
}

@Composable
private fun AddValueButtons(
  valueState: MutableState<TextFieldValue>,
  enabled: Boolean,
  onAdd: (UserArgumentRequest) -> Unit,
) {
  HorizontalZebra(1.unit) {
    Button("Add Value", enabled = enabled) {
      // The typed text becomes a non-secret value. The field is cleared before onAdd, so the next
      // entry starts empty.
      val value = UserArgumentRequest.ValueArgumentRequest(
        valueState.value.text,
        false,
      )
      valueState.value = TextFieldValue("")
      onAdd(value)
    }

    // Only on Linux does this row offer a value with empty text and the secret flag set to true;
    // the typed text is cleared and not used.
    if (PlatformInformation.getType(false) == PlatformType.LINUX) {
      Button("Add Value From Keyring", enabled = enabled, ) {
        valueState.value = TextFieldValue("")
        onAdd(UserArgumentRequest.ValueArgumentRequest("", true))
      }
    }

    Button("Add Project Path", enabled = enabled) {
      val value = UserArgumentRequest.ProjectPathArgumentRequest()
      onAdd(value)
    }
    Button("Add Project Path With Suffix ", enabled = enabled) {
      // With suffix "/test", Argument renders this as "<project_path>/test".
      val value = UserArgumentRequest.ProjectPathArgumentRequest("/test")
      onAdd(value)
    }
  }
}

@Composable
private fun AddCustomRemoteMcpServerCard() {
  val request = CustomRemoteServerRequest.singleOrNull()

  // The form stays editable when there is no pending request or when the pending one carries an
  // error message. A pending request without an error locks the inputs, and the card gets the
  // animated border.
  val enabled = request == null || request.errorMessage != null

  request?.errorMessage?.let { errorMessage ->
    ErrorMessage { Text(errorMessage) }
  }

  // Keying remember on request reseeds every field when the pending request changes, which drops
  // any unsaved edits. The literal defaults apply when request is null.
  val titleState = remember(request) { mutableStateOf(TextFieldValue(request?.title ?: "My New Server")) }
  val urlState = remember(request) { mutableStateOf(TextFieldValue(request?.url ?: "")) }
  val transportState = remember(request) { mutableStateOf(request?.transport ?: McpRemoteServerTransport.SHTTP) }
  // The auth kind is held as a dropdown index: null or OAuth maps to 0, AccessToken to 1, and
  // Unsecured to 2. The submit handler maps the index back, so both tables and the options list
  // must keep the same order.
  val authKindState = remember(request) {
    mutableStateOf(
      when (request?.auth) {
        null,
        RemoteServerRequestedAuth.OAuth -> 0

        is RemoteServerRequestedAuth.AccessToken -> 1
        RemoteServerRequestedAuth.Unsecured -> 2
      }
    )
  }
  val accessTokenState = remember(request) {
    mutableStateOf(TextFieldValue((request?.auth as? RemoteServerRequestedAuth.AccessToken)?.accessToken ?: ""))
  }

  val modifier = if (!enabled) {
    Modifier.animatedBorder(islandCornerRadius)
  } else {
    Modifier
  }
  Expandable(
    modifier = modifier,
    header = { Text("Add Custom MCP Server") },
  ) {
    VerticalZebra(RowAlignment.Left, Unit.value(0.5f)) {
      Column(RowAlignment.Left, Unit.value(0.5f)) {
        Text("Title")
        Input(titleState.value, onValueChange = { titleState.value = it }, enabled = enabled)
      }

      Column(RowAlignment.Left, Unit.value(0.5f)) {
        Text("MCP Server URL")
        Input(urlState.value, onValueChange = { urlState.value = it }, enabled = enabled)
      }

      Column(RowAlignment.Left, Unit.value(0.5f)) {
        Text("Transport")
        Dropdown(
          options = listOf("Streamable HTTP", "Server-Sent Events"),
          selectedIndex = when (transportState.value) {
            McpRemoteServerTransport.SHTTP -> 0
            McpRemoteServerTransport.SSE -> 1
          },
          onSelected = {
            transportState.value = when (it) {
              0 -> McpRemoteServerTransport.SHTTP
              1 -> McpRemoteServerTransport.SSE
              else -> error("Unexpected index")
            }
          },
        )
      }

      Column(RowAlignment.Left, Unit.value(0.5f)) {
        Text("Authentication")

        Dropdown(
          options = listOf("OAuth", "Access Token", "Unsecured"),
          selectedIndex = authKindState.value,
          onSelected = {
            authKindState.value = it
          },
        )
      }

      // The token field appears only for index 1. A token typed before switching to another kind
      // stays in state, but submit reads it only for index 1.
      if (authKindState.value == 1) {
        Input(
          value = accessTokenState.value,
          onValueChange = { accessTokenState.value = it },
          placeholderText = "Access Token",
          enabled = enabled,
        )
      }

      Button(
        "Add Server",
        enabled = !titleState.value.text.isBlank() && !urlState.value.text.isBlank() && enabled,
      ) {
        val auth = when (authKindState.value) {
          0 -> RemoteServerRequestedAuth.OAuth
          1 -> RemoteServerRequestedAuth.AccessToken(accessTokenState.value.text)
          2 -> RemoteServerRequestedAuth.Unsecured
          else -> error("Unexpected authentication type")
        }
        // Because of the safe call, a click with no pending request builds the auth but completes
        // nothing. Otherwise the form values are submitted with the server marked enabled.
        request?.complete(
          name = titleState.value.text,
          config = McpRemoteServerConfig(
            url = urlState.value.text,
            transport = transportState.value,
            auth = auth,
            enabled = true,
          )
        )
      }
    }
  }
}
