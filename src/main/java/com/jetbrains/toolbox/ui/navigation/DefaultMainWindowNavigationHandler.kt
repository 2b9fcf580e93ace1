/*
 * Turns navigation URIs into main-window screens and opens them. handle parses the URI
 * synchronously and logs and drops anything parse cannot map. Only then does it launch a coroutine
 * on the injected scope to show the screen, so the caller does not wait for the window. parse
 * picks a Screen from the URI authority and reads whatever path segments or query parameters that
 * screen needs.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.platform.navigation.queryParams
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class DefaultMainWindowNavigationHandler(
  private val mainWindow: MainWindowManager,
  private val scope: CoroutineScope
) : MainWindowNavigationHandler {
  override fun handle(uri: URI) {
    val screen = parse(uri)
    if (screen == null) {
      Logger.warn("Ignoring main window navigation request with an unparsable uri=\"$uri\"")
      return
    }
    scope.launch {
      mainWindow.showMainWindow(screen)
    }
  }

  private fun parse(uri: URI): Screen? {
    // Routing uses the authority; a URI without one yields null, which handle logs and ignores.
    val host = uri.authority ?: return null
    return when (host) {
      "providers" -> {
        // The id is the path without its leading slash, so /p1 gives p1; an empty or blank path
        // rejects the URI.
        val id = uri.path.orEmpty().removePrefix("/")
        if (id.isBlank()) return null
        val expandMode = run {
          // Only the exact value true forces the form open; a missing or different value expands
          // it only when there are no environments.
          val isForNewConnection = uri.queryParams()["newConnection"] == "true"
          if (isForNewConnection) {
            UIEvent.GatewayNewEnvFormExpansion.AlwaysExpanded
          } else {
            UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments
          }
        }
        Screen.GatewayProvider(
          providerId = DevEnvironmentProviderId(id),
          newEnvFormExpansion = expandMode
        )
      }
      "plugins" -> {
        Screen.GatewayPlugins
      }
      "whats-new" -> {
        Screen.WhatsNewInApp
      }
      "jba" -> {
        Screen.RhizomeBacked("jba-screen")
      }
      "whats-new-in-tool" -> {
        val query = uri.queryParams()
        // If any of the four required parameters is missing, the whole URI is rejected.
        val toolName = query["toolName"] ?: return null
        val versionName = query["versionName"] ?: return null
        val buildId = query["buildId"] ?: return null
        val buildNumber = BuildNumber(buildId)
        val channelId = query["channelId"] ?: return null
        // An unparseable value such as yes also counts as true; only exactly false turns it off.
        val displayForUpdate = query["displayForUpdate"]?.toBooleanStrictOrNull() != false // default to true
        val environmentProviderId = query["providerId"]
        val environmentId = query["environmentId"]
        Screen.WhatsNewInInstalledTool.create(
          toolName, versionName, buildNumber, channelId, displayForUpdate, environmentProviderId, environmentId
        )
      }
      "tools" -> {
        Screen.Main
      }
      "recents" -> {
        Screen.Recents
      }
      "environments" -> {
        // limit = 2 keeps later slashes inside the environment id, so /p1/env/a gives provider p1
        // and id env/a.
        val parts = uri.path.orEmpty().removePrefix("/").split("/", limit = 2)
        if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) return null
        Screen.GatewayEnvironment(DevEnvironmentId(DevEnvironmentProviderId(parts[0]), parts[1]))
      }
      else -> null
    }
  }
}
