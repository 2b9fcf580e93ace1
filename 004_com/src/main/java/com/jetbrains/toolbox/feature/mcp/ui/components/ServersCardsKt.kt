/*
 * Builds the editable rows of a custom MCP server form: a key/value environment variable row, a
 * single argument row, and a remote server section with a URL field and a transport selector. Each
 * input binds directly to a state object held by the row or view model, so edits flow into that
 * state without extra callbacks. Rows show an add or remove button chosen from their trailing
 * action.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

// Content of the environment variable row, the argument row and the remote server section.
@Composable
internal fun RowScope.EnvironmentVariableLineContent(
    i18n: I18n,
    envVar: LocalServerEnvironmentVariable,
) {
    StateValueInput(
        label = i18n.tr("Key"),
        state = envVar.keyState,
        modifier = Modifier.weight(0.5f),
    )

    // Both inputs take weight 0.5, so they split equally the width left after this one-unit gap.
    Spacer(modifier = Modifier.width(1.unit))

    StateValueInput(
        label = i18n.tr("Value"),
        state = envVar.valState,
        modifier = Modifier.weight(0.5f),
    )

    // A Delete action shows a remove button and an Add action an add button; any other action
    // shows nothing. The remembered lambda reads trailingAction only when clicked, so it runs
    // whatever action the row holds at that moment.
    when (envVar.trailingAction) {
        is TrailingAction.Delete -> RemoveFieldAction(
            onRemove = remember(envVar) {{ envVar.trailingAction.invoke() }}
        )

        is TrailingAction.Add -> AddFieldAction(
            onAdd = remember(envVar) {{ envVar.trailingAction.invoke() }}
        )

        else -> {
        }
    }
}

/**
 * Handles the trailing action the same way as the environment row, but its one input takes all
 * remaining width with weight 1.
 */
@Composable
internal fun RowScope.ArgumentLineContent(argument: LocalServerArgument) {
    Field {
        StateValueInput(
            label = LocalI18n.current.tr("Argument"),
            state = argument.state,
            modifier = Modifier.weight(1f)
        )
        when (argument.trailingAction) {
            is TrailingAction.Delete -> RemoveFieldAction(
                onRemove = remember(argument) {{ argument.trailingAction.invoke() }}
            )

            is TrailingAction.Add -> AddFieldAction(
                onAdd = remember(argument) {{ argument.trailingAction.invoke() }}
            )

            else -> {
            }
        }
    }
}

@Composable
internal fun ColumnScope.RemoteServerSectionContent(viewModel: RemoteCustomServerCardViewModel) {
    Field {
        StateValueInput(
            label = LocalI18n.current.tr("URL"),
            state = viewModel.url
        )
    }

    // Collecting the transport flow recomposes the selector whenever the flow changes; choosing an
    // item writes back into that same flow, which closes the loop.
    val transport by viewModel.transport.collectAsState()
    val remoteProtocolSelectItems = listOf(
        SelectItem("HTTP streaming", McpRemoteServerTransport.SHTTP),
        SelectItem("SSE", McpRemoteServerTransport.SSE),
    )
    Field {
        HorizontalZebra(
            horizontalSpacing = 1.unit,
        ) {
            Text("Protocol selector:")
            Select(
                items = remoteProtocolSelectItems,
                selectedElement = transport,
                onSelectionChange = remember(viewModel) {
                    { newTransport -> viewModel.transport.value = newTransport }
                },
            )
        }
    }
}
