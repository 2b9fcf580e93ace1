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

// Lays out the MCP kitchen sink screen: a zebra list inside a padded island.
@Composable
fun McpKitchenSink(
    mcpClientApplications: McpClientApplications
) {
    Island(
        modifier = Modifier.padding(PaddingValues(1.unit))
    ) {
        // Row gap matches the island's padding, both 1.unit, so spacing between rows equals
        // spacing at the edges; change both together.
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
    val cs = rememberCoroutineScope()
    val rhizomeContext = LocalRhizomeContext.current
    Text("Applications")
    Button(onClick = { mcpClientApplications.scheduleDetection() }) {
        Icon(GenericImageKeys.Restart)
        Text("Re-scan applications")
    }
    Row {
        Text("Dynamic OAuth clients: " + OAuthDynamicClient.all().size)
        // The dump runs in this screen's scope with the rhizome context, so leaving the screen cancels an unfinished dump.
        Button("Dump to stdout", onClick = { cs.launch(rhizomeContext) { OAuthDynamicClient.all().forEach { println(it) } } })
        Button("Clean OAuth dynamic clients", onClick = changeDatabase { for (client in OAuthDynamicClient.all()) delete(client) })
    }
    Row {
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
            if (argument.isSecret && !showSecrets) {
                // A fixed-length mask, so the secret's length is not revealed either.
                Text("********")
            } else {
                Text(argument.value, fontFamily = FontFamily.Monospace)
            }
        }

        is UserArgumentRequest.ProjectPathArgumentRequest -> {
            // The placeholder stands in for the project path; with an empty suffix this shows just
            // "<project_path>".
            Text("<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * The caller owns the state; the same state is passed to AddValueButtons, which reads it and
 * clears it.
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
        // Reads the text at click time; an empty input is passed on as an empty value.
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

        // Aligned by baseline so "or" sits level with the button labels.
        Text(
            text = "or",
            modifier = Modifier.alignByBaseline()
        )

        // Adds a project path with an empty suffix and, unlike the value buttons, leaves the typed
        // text in the input.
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
    // Starts collapsed; remember keeps the flag across recompositions but not after this section
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }

    // The whole full-width row toggles the section, not just the header's own bounds.
    Row(
        Modifier.fillMaxWidth().cursor(PointerIcon.Hand).clickable { expanded = expanded.not() },
        Arrangement.Start,
        Alignment.Top,
    ) { Box(Modifier.padding(horizontal = 1.unit, vertical = 1.unit), Alignment.TopStart) { header() } }

    // Content is composed only while expanded, so collapsing removes it from composition and any
    // state it remembers is reset on the next expand.
    if (expanded) content()
}
