/*
 * Builds a debug screen for MCP client state, plus widgets for entering arguments and small state
 * helpers. The screen is a padded island around a vertical zebra list. Its rows can re-run
 * application detection and, for dynamic OAuth clients and OAuth authorizations in the rhizome
 * database, show a count, print every entity or delete them all. Argument widgets share a
 * caller-owned MutableState<TextFieldValue>: ValueInput writes each edit into it, and the add
 * buttons read its text before clearing it. The helpers at the end read and write such state
 * holders and delete entities through a given ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.HorizontalZebra
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.decorations.cursor
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth

// Lays out the MCP kitchen sink screen: a zebra list inside a padded island.
@Composable
fun McpKitchenSink(
    mcpClientApplications: McpClientApplications
) {
    Island(
        modifier = Modifier.padding(PaddingValues(1.unit))
    ) {
        VerticalZebra(
            gap = 1.unit
        ) {
            McpKitchenSinkZebraContent(mcpClientApplications)
        }
    }
}

// The zebra's rows are in no part: they are the MCP kitchen sink rows the tree's kitchen-sink singletons hold (004's
// McpKitchenSinkScreenRenderer singletons): the applications heading with a re-scan, then the dynamic OAuth clients and the OAuth
// authorizations, each counted, with a dump to stdout and a clean button.
@Composable
private fun McpKitchenSinkZebraContent(mcpClientApplications: McpClientApplications) {
    // The scope is remembered across recompositions, so every click launches into the same scope
    // instead of a new one.
    val cs = rememberCoroutineScope()
    // CompositionLocal values can only be read during composition, so the context is captured here
    // for the non-composable click lambdas below.
    val rhizomeContext = LocalRhizomeContext.current
    Text("Applications")
    // The click only calls scheduleDetection; nothing here waits for detection or shows its
    // result.
    Button(onClick = { mcpClientApplications.scheduleDetection() }) {
        Icon(GenericImageKeys.Restart)
        Text("Re-scan applications")
    }
    Row {
        // The count comes from calling all() while composing and appending its size, so three
        // clients render as "Dynamic OAuth clients: 3".
        Text("Dynamic OAuth clients: " + OAuthDynamicClient.all().size)
        // The dump runs in this screen's scope with the rhizome context, so leaving the screen cancels an unfinished dump.
        Button("Dump to stdout", onClick = { cs.launch(rhizomeContext) { OAuthDynamicClient.all().forEach { println(it) } } })
        // changeDatabase turns the block into the click handler, and delete comes from the block's
        // receiver. Each entity that all() returns is deleted in turn, and with none the loop does
        // nothing.
        Button("Clean OAuth dynamic clients", onClick = changeDatabase { for (client in OAuthDynamicClient.all()) delete(client) })
    }
    Row {
        // This row does the same count, dump and delete-all for OAuthAuthorization entities.
        Text("OAuth authorizations: " + OAuthAuthorization.all().size)
        Button("Dump to stdout", onClick = { cs.launch(rhizomeContext) { OAuthAuthorization.all().forEach { println(it) } } })
        Button("Clean OAuth authorizations", onClick = changeDatabase { for (authorization in OAuthAuthorization.all()) delete(authorization) })
    }
}

// Renders a single user argument; secret values are masked unless showSecrets is set.
@Composable
internal fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
    when (argument) {
        is UserArgumentRequest.ValueArgumentRequest -> {
            // The mask is always eight asterisks, whatever the secret's length. A non-secret
            // value, or any value when showSecrets is true, falls through to the plain text below.
            if (argument.isSecret && !showSecrets) {
                Text("********")
            } else {
                Text(argument.value, fontFamily = FontFamily.Monospace)
            }
        }

        is UserArgumentRequest.ProjectPathArgumentRequest -> {
            // The placeholder is literal text followed by the suffix, so suffix "/src" renders
            // "<project_path>/src". The suffix set by AddValueButtons renders as the bare
            // placeholder.
            Text("<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * The input is controlled: its text lives in the caller's valueState, and each edit is written
 * back so the next recomposition shows it. Without that write, typing would not change the field.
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
        // onAdd gets the current text before the state is reset. Swapping the two steps would hand
        // onAdd the cleared text.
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

        // The same as "Add value" but with isSecret = true, which makes Argument mask the value
        // unless showSecrets is set.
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

        Text(
            text = "or",
            modifier = Modifier.alignByBaseline()
        )

        // This button neither reads nor clears valueState, so any typed text stays in the field
        // after a project path is added.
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

// An expandable section that draws a clickable header row and shows its content only while expanded.
@Composable
private fun Expandable(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // The flag is kept per call site and starts collapsed.
    var expanded by remember { mutableStateOf(false) }

    // The whole header row, across its full width, is the click target, and each click flips the
    // flag.
    Row(
        Modifier.fillMaxWidth().cursor(PointerIcon.Hand).clickable { expanded = expanded.not() },
        Arrangement.Start,
        Alignment.Top,
    ) { Box(Modifier.padding(horizontal = 1.unit, vertical = 1.unit), Alignment.TopStart) { header() } }

    // While collapsed the content is not composed at all, so any state it remembers is dropped
    // each time the section collapses.
    if (expanded) content()
}

// Small state accessors and event callbacks used by the MCP kitchen-sink composables
// for text fields, toggles, auth choices and deletion.

private fun readVariableName(variableName: MutableState<TextFieldValue>): TextFieldValue {
  return variableName.value
}

private fun writeVariableName(variableName: MutableState<TextFieldValue>, value: TextFieldValue) {
  variableName.value = value
}

/**
 * The entry's key is the variable name's current text, so adding under an existing name replaces
 * that entry. The name is read before it is cleared; otherwise every entry would be stored under
 * the cleared text.
 */
private fun onNewEnvironmentVariableAdd(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  variableName: MutableState<TextFieldValue>,
  it: UserArgumentRequest,
) {
  env[readVariableName(variableName).text] = it
  writeVariableName(variableName, TextFieldValue(""))
}

private fun readValue(value: MutableState<TextFieldValue>): TextFieldValue {
  return value.value
}

private fun writeValue(value: MutableState<TextFieldValue>, newValue: TextFieldValue) {
  value.value = newValue
}

/**
 * Only forwards to writeValue, so the field's new text lands in the caller's state.
 */
private fun onValueChange(value: MutableState<TextFieldValue>, it: TextFieldValue) {
  writeValue(value, it)
}

private fun readTitle(title: MutableState<TextFieldValue>): TextFieldValue {
  return title.value
}

private fun writeTitle(title: MutableState<TextFieldValue>, value: TextFieldValue) {
  title.value = value
}

private fun readUrl(url: MutableState<TextFieldValue>): TextFieldValue {
  return url.value
}

private fun writeUrl(url: MutableState<TextFieldValue>, value: TextFieldValue) {
  url.value = value
}

private fun readTransport(transport: MutableState<McpRemoteServerTransport>): McpRemoteServerTransport {
  return transport.value
}

private fun writeTransport(transport: MutableState<McpRemoteServerTransport>, value: McpRemoteServerTransport) {
  transport.value = value
}

private fun readAuth(auth: MutableState<RemoteServerRequestedAuth>): RemoteServerRequestedAuth {
  return auth.value
}

private fun writeAuth(auth: MutableState<RemoteServerRequestedAuth>, value: RemoteServerRequestedAuth) {
  auth.value = value
}

private fun readAuthKind(authKind: MutableState<Int>): Int {
  return authKind.value
}

private fun writeAuthKind(authKind: MutableState<Int>, value: Int) {
  authKind.value = value
}

private fun readAccessToken(accessToken: MutableState<TextFieldValue>): TextFieldValue {
  return accessToken.value
}

private fun writeAccessToken(accessToken: MutableState<TextFieldValue>, value: TextFieldValue) {
  accessToken.value = value
}

/**
 * Keeps two states in step. Each edit stores the token text and also replaces auth with an
 * AccessToken holding the same text, so typing here overrides any other auth choice held in auth.
 */
private fun onAccessTokenChange(
  accessToken: MutableState<TextFieldValue>,
  auth: MutableState<RemoteServerRequestedAuth>,
  it: TextFieldValue,
) {
  writeAccessToken(accessToken, it)
  writeAuth(
    auth,
    RemoteServerRequestedAuth.AccessToken(it.text)
  )
}

private fun readExpanded(expanded: MutableState<Boolean>): Boolean {
  return expanded.value
}

private fun writeExpanded(expanded: MutableState<Boolean>, value: Boolean) {
  expanded.value = value
}

/**
 * The entity is deleted through the ChangeScope passed in, so this can only run inside a change
 * that supplies that scope.
 */
private fun onDeleteEntity(e: Entity, changeScope: ChangeScope) {
  changeScope.delete(e)
}
