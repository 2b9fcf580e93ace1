/*
 * Renders a collapsible panel that lists MCP client application entities and offers controls to
 * scan for them, delete them and request their configuration. The expanded flag is local Compose
 * state and starts collapsed. Scanning goes through the McpClientApplications instance passed in.
 * The list is read again from McpClientApplication.all() on each recomposition. Configuration
 * requests are created through changeDatabase, and each row's configure button is enabled only
 * while that application has no current request.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

// The Applications section: a collapsible list with a detection button followed by one row per
// MCP client application, each with its image, delete button, handler, name, state and a button
// that creates a configuration request.
@Composable
private fun Applications(mcpClientApplications: McpClientApplications) {
    // remember keeps the flag across recompositions, but it is lost when the composable leaves the
    // composition.
    var isSectionExpanded by remember { mutableStateOf(false) }
    CollapsibleSection(
        { Text("Applications") },
        "Applications",
        isExpanded = isSectionExpanded,
        onToggle = { isSectionExpanded = !isSectionExpanded },
    ) {
        // Clicking only calls scheduleDetection on the passed-in service; rows change only when
        // the entity list read below changes.
        Button(
            onClick = { mcpClientApplications.scheduleDetection() },
            compact = true,
        ) {
            Text("Scan for applications")
        }
        // Sorting by eid fixes the row order, whatever order all() returns entities in.
        val sortedApplications = McpClientApplication.all().sortedBy { it.eid }
        // Each row sits inside key(app.eid), so state remembered in a row, such as the configure
        // block, stays with that entity rather than its list position.
        sortedApplications.forEach { app ->
            key(app.eid) {
                Spacer(modifier = Modifier.height(1.unit))
                Row {
                    val icon = app.image()
                    Image(
                        imageData = icon,
                        modifier = Modifier.size(6.unit)
                    )
                    Spacer(modifier = Modifier.width(1.unit))
                    Column {
                        Row {
                            DeleteEntityButton(app)
                            Spacer(modifier = Modifier.width(1.unit))
                            // The handler and the state below are shown through toString in
                            // monospace.
                            Text(app.handler.toString(), fontFamily = FontFamily.Monospace)
                            Spacer(modifier = Modifier.width(1.unit))
                            Text(app.name())
                        }
                        Row {
                            Text("State:")
                            Spacer(modifier = Modifier.width(1.unit))
                            Text(app.state.toString(), fontFamily = FontFamily.Monospace)
                            Spacer(modifier = Modifier.width(1.unit))
                            // A null request means no configuration request is pending, and only
                            // then is the configure button enabled.
                            val request = McpClientApplicationConfigurationRequest.currentRequest(app)
                            // Keying remember on app reuses one ChangeScope block per application
                            // across recompositions, and changeDatabase turns that block into the
                            // click handler.
                            Button(
                                onClick = changeDatabase(remember<ChangeScope.() -> Unit>(app) {
                                    { McpClientApplicationConfigurationRequest.new(app) }
                                }),
                                enabled = request == null,
                                compact = true,
                            ) {
                                Text("configure")
                            }
                        }
                    }

                }
            }
        }
    }
}
