package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest

// Small state accessors and event callbacks used by the MCP kitchen-sink composables
// for text fields, toggles, auth choices and deletion.

private fun readVariableName(variableName: MutableState<TextFieldValue>): TextFieldValue {
  return variableName.value
}

private fun writeVariableName(variableName: MutableState<TextFieldValue>, value: TextFieldValue) {
  variableName.value = value
}

private fun onNewEnvironmentVariableAdd(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  variableName: MutableState<TextFieldValue>,
  it: UserArgumentRequest,
) {
  // The current field text becomes the map key. A name that is already present is overwritten, and
  // an empty field stores the entry under an empty key.
  env[readVariableName(variableName).text] = it
  // The field must be cleared only after the insert. If the order were reversed, every entry would
  // be stored under the empty key.
  writeVariableName(variableName, TextFieldValue(""))
}

private fun readValue(value: MutableState<TextFieldValue>): TextFieldValue {
  return value.value
}

private fun writeValue(value: MutableState<TextFieldValue>, newValue: TextFieldValue) {
  value.value = newValue
}

/**
 * This updates only the field state, with no other side effect.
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

private fun onAccessTokenChange(
  accessToken: MutableState<TextFieldValue>,
  auth: MutableState<RemoteServerRequestedAuth>,
  it: TextFieldValue,
) {
  writeAccessToken(accessToken, it)
  // Each edit replaces the requested auth with an access token built from the new text. This
  // discards whatever other auth value the state held before.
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

private fun onDeleteEntity(e: Entity, changeScope: ChangeScope) {
  // The deletion runs through the caller's change scope, so it only applies where one is supplied.
  changeScope.delete(e)
}
