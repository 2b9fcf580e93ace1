/*
 * Renders the editing forms for user-defined MCP servers: an on/off switch bound to a server's
 * active flow, a local-server section and a remote-server section. The local section covers the
 * command, the arguments and the environment variables, and the remote section covers the
 * transport, the URL and the request headers. Each list is collected from a view model's uiState
 * flow and drawn one row per item inside key(). In each row, StateValueInput fields write straight
 * into that item's states, and the item's TrailingAction picks an add or a remove button for the
 * row.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.geometry.unit

@Composable
private fun ServerActivationToggle(server: UserMcpServer) {
    // remember(server) keeps the same flow object across recompositions and switches only when a
    // different server is passed in; collectAsState without an initial value needs a StateFlow, so
    // the current flag is available on first composition.
    val state by remember(server) { server.active }.collectAsState()
    Switch(
        status = if (state) Switch.Status.On else Switch.Status.Off,
        onChange = remember(server) { changeDatabase { active: Boolean -> server.setActive(active) } },
    )
}

@Composable
fun LocalServerSection(viewModel: LocalCustomServerCardViewModel) {
    // Both CompositionLocals are read once here, outside the layout lambdas, and are shared by
    // every field and label in the section.
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    val arguments by viewModel.arguments.uiState.collectAsState()
    val environmentVars by viewModel.environmentVars.uiState.collectAsState()

    VerticalZebra {
        Field(content = {
            StateValueInput(
                i18n.tr("Command"),
                state = viewModel.command,
                modifier = Modifier.fillMaxWidth(),
            )
        })

        // The label takes only the horizontal sides of DefaultFieldPaddings, resolved for the
        // current layout direction. This lines it up with the fields' content in both
        // left-to-right and right-to-left layouts, and adds no vertical padding.
        Text(
            text = i18n.tr("Arguments:"),
            modifier = Modifier.padding(
                PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                    end = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
                )
            )
        )
        // key(argument) ties each row's composition state to the item itself, by its equality,
        // rather than to its position. Removing a middle argument therefore does not shift the
        // typed text or focus onto the rows below it.
        arguments.forEach { argument ->
            key(argument) {
                ArgumentLine(argument)
            }
        }
        Text(
            text = i18n.tr("Environment Variables:"),
            modifier = Modifier.padding(
                PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                    end = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
                )
            )
        )
        // Environment variables are keyed the same way as arguments, so a deleted row takes its
        // own state with it.
        environmentVars.forEach { envVar ->
            key(envVar) {
                EnvironmentVariableLine(envVar)
            }
        }
    }
}

@Composable
private fun EnvironmentVariableLine(
    envVar: LocalServerEnvironmentVariable
) {
    val i18n = LocalI18n.current
    // The key and value get equal 0.5 weights, so they split the width evenly once the 1-unit
    // spacer and the unweighted action button are placed.
    Field(content = {
        StateValueInput(
            i18n.tr("Key"),
            state = envVar.keyState,
            modifier = Modifier.weight(0.5f),
        )

        Spacer(Modifier.width(1.unit))
        StateValueInput(
            i18n.tr("Value"),
            state = envVar.valState,
            modifier = Modifier.weight(0.5f),
        )
        when (val trailingAction = envVar.trailingAction) {
            is TrailingAction.Delete -> {
                // The lambda reads envVar.trailingAction when it is clicked rather than capturing
                // trailingAction. remember keyed only on envVar keeps this same lambda across
                // recompositions, so reading at click time picks up the current action.
                val onClick = remember(envVar) {
                    { (envVar.trailingAction as TrailingAction.Delete).invoke() }
                }
                // A Delete action shows the remove button and an Add action shows the add button;
                // the when covers just these two cases.
                RemoveFieldAction(onClick)
            }

            is TrailingAction.Add -> {
                val onClick = remember(envVar) {
                    { (envVar.trailingAction as TrailingAction.Add).invoke() }
                }
                AddFieldAction(onClick)
            }
        }
    })
}

@Composable
private fun ArgumentLine(argument: LocalServerArgument) {
    // Each argument is a single full-weight input (1f) followed by its trailing action.
    HorizontalZebra {
        Field(content = {
            val i18n = LocalI18n.current
            StateValueInput(
                i18n.tr("Argument"),
                state = argument.state,
                modifier = Modifier.weight(1f),
            )

            when (val trailingAction = argument.trailingAction) {
                is TrailingAction.Delete -> {
                    // As with environment variables, the remembered click handler looks up the
                    // argument's current trailingAction when it fires.
                    val onClick = remember(argument) {
                        { (argument.trailingAction as TrailingAction.Delete).invoke() }
                    }
                    RemoveFieldAction(onClick)
                }

                is TrailingAction.Add -> {
                    val onClick = remember(argument) {
                        { (argument.trailingAction as TrailingAction.Add).invoke() }
                    }
                    AddFieldAction(onClick)
                }
            }
        })
    }
}

@Composable
fun RemoteServerSection(viewModel: RemoteCustomServerCardViewModel) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    val requestData by viewModel.requestData.uiState.collectAsState()

    // One radio option is offered for every McpRemoteServerTransport entry, labelled by its label.
    // Selecting an option writes it back into viewModel.transport, which is also read here for the
    // current selection.
    Field(content = {
        RadioButtonsSection(
            items = McpRemoteServerTransport.entries,
            optionContent = { transport ->
                Text(transport.label)
            },
            selected = viewModel.transport.value,
            onSelect = {
                viewModel.transport.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            title = i18n.tr("Transport"),
        )
    })

    // The URL is edited through the view model's url state with no check here; whatever is typed
    // goes straight into that state.
    Field(content = {
        StateValueInput(
            i18n.tr("Url"),
            state = viewModel.url,
            modifier = Modifier.fillMaxWidth(),
        )
    })

    // Uses the same direction-aware horizontal padding as the local section's labels.
    Text(
        text = i18n.tr("Request headers:"),
        modifier = Modifier.padding(
            PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
            )
        )
    )
    // Each header row is keyed by the header item, so adding or removing a header keeps the other
    // rows' input state in place.
    requestData.forEach { header ->
        key(header) {
            // Headers split the width 0.3 to 0.7, giving the value more room than the key, unlike
            // the even split for environment variables.
            Field(content = {
                StateValueInput(
                    i18n.tr("Key"),
                    state = header.keyState,
                    modifier = Modifier.weight(0.3f),
                )

                Spacer(Modifier.width(1.unit))
                StateValueInput(
                    i18n.tr("Value"),
                    state = header.valState,
                    modifier = Modifier.weight(0.7f),
                )
                when (val trailingAction = header.trailingAction) {
                    is TrailingAction.Delete -> {
                        // The handler resolves header.trailingAction at click time, for the same
                        // reason as in the other rows.
                        val onClick = remember(header) {
                            { (header.trailingAction as TrailingAction.Delete).invoke() }
                        }
                        RemoveFieldAction(onClick)
                    }

                    is TrailingAction.Add -> {
                        val onClick = remember(header) {
                            { (header.trailingAction as TrailingAction.Add).invoke() }
                        }
                        AddFieldAction(onClick)
                    }
                }
            })
        }
    }
}
