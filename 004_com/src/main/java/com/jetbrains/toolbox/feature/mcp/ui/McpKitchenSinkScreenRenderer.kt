/*
 * Renders a diagnostic screen for MCP features as a padded island holding a scrollable,
 * zebra-striped column of sections. Each section reads entities such as the built-in server, its
 * auth records and detected client applications straight from the rhizome store during
 * composition. Edits go through changeDatabase callbacks or through coroutines launched in the
 * rhizome context. Each collapsible section keeps its own expanded flag, which starts collapsed.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.DefaultIconContainerSize as defaultIconContainerSize
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.koin.core.Koin

/**
 * A UiRenderModule whose render ignores the passed data and builds the whole screen from store
 * queries.
 */
class McpKitchenSinkScreenRenderer(
  private val koin: Koin,
  private val mcpClientApplications: McpClientApplications,
) : UiRenderModule {

  @Composable
  override fun render(vararg data: Any?) {
    ViewTopSpacer()
    Island(Modifier.padding(PaddingValues(1.unit))) {
      ScrollableColumn {
        // Sections appear in the order they are called here, with 1.unit of zebra spacing between
        // them.
        VerticalZebra(1.unit) {
          BuiltinMcpServerState()
          Applications(mcpClientApplications)
          DynamicOAuthClients()
          OAuthAuthorizations()

          McpServers()

          // Adds a fixed 3.dp gap on top of the zebra spacing before the last section.
          Spacer(Modifier.height(3.dp))
          AvailableMcpServers()
        }
      }
    }
  }

  @Composable
  private fun BuiltinMcpServerState() {
    val ctx = LocalRhizomeContext.current
    // Coroutines launched from this section run in the rhizome context
    val scope = rememberCoroutineScope { ctx }

    // A null server shows as "off" in the header and skips the error block below.
    val server = BuiltinMcpServer.singleOrNull()
    // Held with remember, so the flag lasts only while this section stays in composition.
    var expanded by remember { mutableStateOf(false) }

    CollapsibleSection(
      {
        // The header shows the simple class name of the current state object rather than any text
        // it carries.
        val state = server?.state?.javaClass?.simpleName ?: "off"
        Text("Builtin MCP server: $state")
      },
      "Builtin MCP server state",
      expanded = expanded,
      onToggle = { expanded = !expanded },
    ) {
      if (server != null) {
        val state = server.state
        // Only the Error state carries a message, so the other states show nothing here.
        if (state is BuiltInMcpServerState.Error) {
          ErrorMessage {
            Text(state.exceptionMessage)
          }
        }
      }

      // Sorting by token gives the rows a stable order across recompositions, because the store
      // query itself promises no order.
      val auths = BuiltinMcpServerAuth.all().sortedBy { it.accessToken }

      Row {
        Button({
          // The server is read again when the button is clicked, not taken from the
          // composition-time value. Its state is set to Off before Starting is launched.
          scope.launch {
            val server = BuiltinMcpServer.singleOrNull()
            server?.state = BuiltInMcpServerState.Off

            BuiltInMcpServerState.Starting.launch()
          }
        }, primary = true) {
          Text("Start")
        }
        Spacer(Modifier.width(1.unit))
        // The delete loop queries all auth records inside the change, not the sorted list above.
        // The button is disabled when that list was empty at composition.
        Button(changeDatabase {
          for (auth in BuiltinMcpServerAuth.all()) {
            delete(auth)
          }
        }, enabled = auths.isNotEmpty(), danger = true) {
          Text("Delete all")
        }
      }

      for (auth in auths) {
        // Keying by the auth entity ties each row's remembered state to that record, so deleting
        // one row does not shift state onto its neighbours.
        key(auth) {
          Spacer(Modifier.height(1.unit))
          Row {
            val accessToken = auth.accessToken
            IconButton(GenericImageKeys.delete, onClick = changeDatabase {
              delete(auth)
            })
            CopyToClipboardButton(
              "Copy auth token",
              iconContainerSize = defaultIconContainerSize,
              iconSize = defaultIconSize,
              contentProvider = remember(accessToken) { { accessToken } },
            )
            Spacer(Modifier.width(1.unit))
            Text(accessToken, fontFamily = FontFamily.Monospace)
            // The client name and its spacer appear only when the record has a non-null name.
            auth.clientName?.let { clientName ->
              Spacer(Modifier.width(1.unit))
              Text(clientName)
            }
            Spacer(Modifier.width(1.unit))
            // Counts the server sessions linked to this auth record.
            Text("Connections: ${McpServerSession.serverSessions(auth).size}")
          }
        }
      }
    }
  }

  @Composable
  private fun Applications(mcpClientApplications: McpClientApplications) {
    var expanded by remember { mutableStateOf(false) }

    CollapsibleSection(
      { Text("Applications") },
      "Applications",
      expanded = expanded,
      onToggle = { expanded = !expanded },
    ) {
      // The click lambda is remembered per applications object, so recompositions reuse the same
      // instance. Scan only schedules detection and does not wait for results.
      Button(remember(mcpClientApplications) {{ mcpClientApplications.scheduleDetection() } }, primary = true) {
        Text("Scan")
      }

      // Applications are listed alphabetically by name.
      val applications = McpClientApplication.all().sortedBy { it.name() }

      for (application in applications) {
        // Keyed by entity id, so each row keeps its own remembered state when the list is
        // re-sorted.
        key(application.eid) {
          Spacer(Modifier.height(1.unit))
          Row {
            Image(application.image(), modifier = Modifier.size(6.unit))
            Spacer(Modifier.width(1.unit))
            Column {
              Row {
                DeleteEntityButton(application)
                Spacer(Modifier.width(1.unit))
                Text(application.handler.toString(), fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(1.unit))
                Text(application.name())
              }
              Row {
                Text("State:")
                Spacer(Modifier.width(1.unit))
                Text(application.state.toString(), fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(1.unit))
                // Configure is enabled only while the application has no current configuration
                // request. A click creates such a request inside a database change.
                val enabled = McpClientApplicationConfigurationRequest.currentRequest(application) == null
                Button(changeDatabase { McpClientApplicationConfigurationRequest.new(application) }, enabled = enabled, primary = true) {
                  Text("Configure")
                }
              }
            }
          }
        }
      }
    }
  }

  @Composable
  private fun DynamicOAuthClients() {
    HorizontalZebra(1.unit) {
    }
  }

  @Composable
  private fun OAuthAuthorizations() {
    HorizontalZebra(1.unit) {
    }
  }
}
