/*
 * Builds the form for adding a custom remote MCP server. Each input writes into its own
 * MutableState through small read and write helpers. The add button reads all of that state when
 * clicked and, inside a database change, creates a UserMcpServer and its RemoteServerAuthRequest.
 * The authorization row keeps two states in step: an integer kind (0 OAuth, 1 access token, 2
 * unsecured) for the toggle, and the RemoteServerRequestedAuth value that is finally submitted.
 * The helpers touch only state passed in by the caller, so the caller owns all of it.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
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
import androidx.compose.material.Text
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

// This file holds part of the renderer's private helpers: the fields and the authorization
// choice of the custom remote MCP server card, plus the state accessors and the entity
// delete action they use.
// Members used here but declared in other parts:
//   @Composable private fun Authorization(supportsAuthorization: Boolean, supportsUnsecured: Boolean, patUrl: String?, authState: MutableState<RemoteServerRequestedAuth>)
//   private fun readTitle(titleState: MutableState<TextFieldValue>): TextFieldValue
//   private fun writeTitle(titleState: MutableState<TextFieldValue>, value: TextFieldValue)
//   private fun readUrl(urlState: MutableState<TextFieldValue>): TextFieldValue
//   private fun writeUrl(urlState: MutableState<TextFieldValue>, value: TextFieldValue)
//   private fun readTransport(transportState: MutableState<McpRemoteServerTransport>): McpRemoteServerTransport
//   private fun writeTransport(transportState: MutableState<McpRemoteServerTransport>, transport: McpRemoteServerTransport)

@Composable
private fun AddCustomRemoteMcpServerCardContent(
    authState: MutableState<RemoteServerRequestedAuth>,
    titleState: MutableState<TextFieldValue>,
    urlState: MutableState<TextFieldValue>,
    transportState: MutableState<McpRemoteServerTransport>,
) {
    // The change handler is remembered without keys, so it keeps the titleState captured on first
    // composition; each edit replaces the whole TextFieldValue, selection included.
    Input(
        value = readTitle(titleState),
        onValueChange = remember { { value -> writeTitle(titleState, value) } },
        isEditable = true,
        assistiveText = "Title",
    )

    // The URL follows the same pattern as the title; only its text part is read later, when the
    // server is created.
    Input(
        value = readUrl(urlState),
        onValueChange = remember { { value -> writeUrl(urlState, value) } },
        assistiveText = "URL",
    )

    Field(
        label = { Text("Transport") },
    ) {
        // Two transports are offered; the selected item is matched against the value read from
        // transportState, and a selection writes the enum straight back.
        ToggleButtonGroup(
            selectedItem = readTransport(transportState),
            items = listOf(
                ToggleButtonItem(McpRemoteServerTransport.SHTTP, "Streamable HTTP"),
                ToggleButtonItem(McpRemoteServerTransport.SSE, "SSE"),
            ),
            onSelectedItemChanged = remember { { transport -> writeTransport(transportState, transport) } },
        )
    }

    // Both flags are true here, so no option gets the forced suffix; patUrl is omitted, so its
    // default applies.
    Authorization(
        supportsAuthorization = true,
        supportsUnsecured = true,
        authState = authState,
    )

    IconButton(
        GenericImageKeys.add,
        onClick = changeDatabase(remember<ChangeScope.() -> Unit> { {
            // State is read when the click runs rather than when the button composes, so the
            // server gets the latest title, URL and transport, using only the text of each field.
            val server = UserMcpServer.newCustomRemote(
                config = UserMcpServerConfig.RemoteConfig(
                    url = readUrl(urlState).text,
                    transport = readTransport(transportState),
                ),
                title = readTitle(titleState).text
            )
            // The auth request is created in the same change scope after the server, paired with
            // the auth value held at that moment, for example AccessToken carrying the token typed
            // so far.
            RemoteServerAuthRequest.new(server, authState.value)
        } }),
    )
}

@Composable
private fun RowScope.authorizationKindRow(
    supportsAuthorization: Boolean,
    supportsUnsecured: Boolean,
    authState: MutableState<RemoteServerRequestedAuth>,
    authKindState: MutableState<Int>,
    accessTokenState: MutableState<TextFieldValue>,
) {
    // When supportsAuthorization is false, the OAuth and Access token labels get the forced
    // suffix; the Unsecured label gets it when supportsUnsecured is false.
    val kindsMark = if (supportsAuthorization) "" else " (forced)"
    // The selection handler is remembered per authState instance, so passing a different auth
    // state produces a fresh handler.
    ToggleButtonGroup(
        selectedItem = readAuthKind(authKindState),
        items = listOfNotNull(
            ToggleButtonItem(0, "OAuth" + kindsMark),
            ToggleButtonItem(1, "Access token" + kindsMark),
            ToggleButtonItem(2, "Unsecured" + (if (supportsUnsecured) "" else " (forced)")),
        ),
        onSelectedItemChanged = remember(authState) { { kind ->
            writeAuthKind(authKindState, kind)
            // The integer kind is stored first and then mapped to an auth value; for kind 1 the
            // token comes from accessTokenState at switch time, so a token typed earlier is kept.
            val auth = when (kind) {
                0 -> RemoteServerRequestedAuth.OAuth
                1 -> RemoteServerRequestedAuth.AccessToken(readAccessToken(accessTokenState).text)
                2 -> RemoteServerRequestedAuth.Unsecured
                else -> error("Unknown auth kind: ${readAuthKind(authKindState)}")
            }
            writeAuth(authState, auth)
        } },
    )
}

/**
 * Each edit stores the field value and also replaces the requested auth with AccessToken holding
 * the new text, so after an edit the submitted token matches the field.
 */
private fun onAccessTokenEdited(
    accessTokenState: MutableState<TextFieldValue>,
    authState: MutableState<RemoteServerRequestedAuth>,
    value: TextFieldValue,
) {
    writeAccessToken(accessTokenState, value)
    writeAuth(authState, RemoteServerRequestedAuth.AccessToken(value.text))
}

/**
 * These accessors only wrap MutableState.value; a read made through them during composition is
 * still tracked, so a later write recomposes the readers.
 */
private fun readAuth(authState: MutableState<RemoteServerRequestedAuth>): RemoteServerRequestedAuth = authState.value

private fun writeAuth(authState: MutableState<RemoteServerRequestedAuth>, auth: RemoteServerRequestedAuth) {
    authState.value = auth
}

private fun readAuthKind(authKindState: MutableState<Int>): Int = authKindState.value

private fun writeAuthKind(authKindState: MutableState<Int>, kind: Int) {
    authKindState.value = kind
}

private fun readAccessToken(accessTokenState: MutableState<TextFieldValue>): TextFieldValue = accessTokenState.value

private fun writeAccessToken(accessTokenState: MutableState<TextFieldValue>, value: TextFieldValue) {
    accessTokenState.value = value
}

private fun readExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

private fun writeExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
    expandedState.value = expanded
}

/**
 * Deletion goes through the given ChangeScope, so it can only run where such a scope exists, as in
 * the receiver of a changeDatabase block.
 */
private fun Entity.delete(scope: ChangeScope) {
    scope.delete(this)
}
