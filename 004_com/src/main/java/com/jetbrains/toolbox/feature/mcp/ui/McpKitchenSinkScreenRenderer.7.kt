/*
 * Compose pieces for an MCP kitchen-sink screen: a spaced button row, an expandable card for
 * adding a custom remote server, and an authorization picker. The card keeps title, URL, transport
 * and auth in remembered state and hands them to its content. The auth state is shared:
 * Authorization reads it once to seed its local kind and token, then writes token edits back into
 * it.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Lays out the button row in a HorizontalZebra with 1.unit spacing, passing the zebra scope on to
 * the row.
 */
@Composable
private fun AddValueButtons(valueState: MutableState<TextFieldValue>, enabled: Boolean, onAdd: (UserArgumentRequest) -> Unit) {
    HorizontalZebra(1.unit) {
        AddValueButtonsRow(enabled, onAdd, valueState, this)
    }
}

@Composable
private fun AddCustomRemoteMcpServerCard() {
    // The card starts as "My New Server" with an empty URL, SHTTP transport and OAuth, and keeps
    // these across recompositions.
    val title = remember { mutableStateOf(TextFieldValue("My New Server")) }
    val url = remember { mutableStateOf(TextFieldValue("")) }
    val transport = remember { mutableStateOf(McpRemoteServerTransport.SHTTP) }
    val authState = remember { mutableStateOf<RemoteServerRequestedAuth>(RemoteServerRequestedAuth.OAuth) }

    Expandable(
        header = { AddCustomRemoteMcpServerCardHeader() },
        content = { AddCustomRemoteMcpServerCardContent(authState, title, url, transport) }
    )
}

/**
 * Renders an authorization picker field. When the access token kind is selected, an access token
 * input is shown, plus a link to generate a personal access token if [patUrl] is given.
 */
@Composable
private fun Authorization(
    supportsAuthorization: Boolean,
    supportsUnsecured: Boolean,
    patUrl: String? = null,
    authState: MutableState<RemoteServerRequestedAuth>
) {
    // 0 = OAuth, 1 = access token, 2 = unsecured
    val authKind = remember {
        // The kind is derived only once, since remember has no keys, so later outside changes to
        // authState do not reset it. For example, AccessToken("abc") gives 1.
        mutableStateOf(
            when (authState.value) {
                RemoteServerRequestedAuth.OAuth -> 0
                is RemoteServerRequestedAuth.AccessToken -> 1
                RemoteServerRequestedAuth.Unsecured -> 2
            }
        )
    }
    val accessToken = remember {
        // The token field is prefilled only when the current auth is an access token. Otherwise it
        // starts empty.
        val prefill = (authState.value as? RemoteServerRequestedAuth.AccessToken)?.accessToken ?: ""
        mutableStateOf(TextFieldValue(prefill))
    }

    Field(
        label = { AuthorizationLabel() },
        content = { AuthorizationKindPicker(supportsAuthorization, supportsUnsecured, authState, authKind, accessToken, this) }
    )
    // Each edit replaces authState with a new AccessToken of the current text, so typing "ab"
    // leaves AccessToken("ab").
    if (authKind.value == 1) {
        Input(
            value = accessToken.value,
            onValueChange = {
                accessToken.value = it
                authState.value = RemoteServerRequestedAuth.AccessToken(it.text)
            },
            label = "Access token"
        )
        // The generate link appears only when a patUrl is supplied.
        if (patUrl != null) {
            Link(
                text = "Generate personal access token",
                url = patUrl
            )
        }
    }
}
