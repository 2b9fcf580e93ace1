/*
 * Opens "fleet" links that carry a version query parameter in the requested Fleet build,
 * installing that build first if needed. handle parses the version and waits for any download of
 * that build already under way. It then looks for an installed build whose channel state is Idle,
 * and if there is none it calls tryInstall. Each wait collects toolCounterpartManager.model until
 * the channel's state turns Idle. Finally startFleetIfRequired offers the URI to
 * fleetStatusManager and launches the tool only when that is declined.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.net.URI

class FleetProtocolHandler(
  private val toolLauncher: ToolLauncher,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val fleetManager: FleetManager,
  private val fleetStatusManager: FleetStatusManager,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
  private val osIntegrationManager: OSIntegrationManager,
  private val i18n: I18n
) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean = uri.host == "fleet" && parseQuery(uri)["version"] != null

  override suspend fun handle(uri: URI) {
    // buildNumber is null only when the version parameter is missing, so after canHandle this
    // guard matters only for direct calls.
    val buildNumber = parseQuery(uri)["version"]?.let { BuildNumber(it) }
    if (buildNumber == null) {
      Logger.info("Fleet build number is not present in the link, can't start Fleet")
      return
    }

    val toolKey = ToolCounterpart.Fleet(buildNumber, channelName = null)

    if (toolCounterpartManager.findTool(toolKey) == null) {
      //special case - download is in-progress
      val installing = fleetManager.getInstalling(buildNumber)
      installing?.let {
        uiGlobalState.showWindow()
        // takeWhile ends the flow once the channel reaches Idle, and collect() discards the
        // values, so this suspends until then; a missing state is not Idle and keeps it waiting.
        toolCounterpartManager.model.takeWhile { states -> states[installing] !is ChannelState.Idle }
          .collect()
      }
    }

    // A build that exists but is not Idle counts as missing and goes on to tryInstall.
    var tool = toolCounterpartManager.findTool(toolKey)?.takeIf { toolCounterpartManager.model.value[it] is ChannelState.Idle }
    Logger.info("Fleet build $buildNumber is ${if (tool == null) "not " else ""}found")

    if (tool == null) {
      tool = tryInstall(buildNumber)
    }

    tool?.let {
      startFleetIfRequired(it, uri)
    }
  }

  private suspend fun tryInstall(buildNumber: BuildNumber): ChannelId? {
    Logger.info("Fleet build $buildNumber is not found, installing")

    val toolKey = ToolCounterpart.Fleet(buildNumber, channelName = null)
    val build = toolCounterpartManager.getToolBuild(toolKey)

    // With no matching build, the Fleet web page opens only when no build exists anywhere;
    // otherwise an error is shown.
    if (build == null) {
      if (!fleetManager.isAnyBuildExists()) {
        osIntegrationManager.openUrl("https://jb.gg/fleet?from=toolbox-link")
        Logger.info("No fleet builds exist locally or remote, version: $buildNumber")
        return null
      }

      if (fleetManager.isAnyLocalBuildExists()) {
        Logger.info("Fleet builds were found locally")
      }

      if (fleetManager.isAnyRemoteBuildExists()) {
        Logger.info("Fleet builds were found in remote feed")
      }

      notifications.showErrorMessage(i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to buildNumber))
      return null
    }
    else {
      uiGlobalState.showWindow()

      val channelId = toolCounterpartManager.install(toolKey)
      // Old builds are removed right after install is requested, before the wait below.
      fleetManager.removeOldBuilds(buildNumber)

      toolCounterpartManager.model.takeWhile { states -> states[channelId] !is ChannelState.Idle }.collect()

      return channelId
    }
  }

  private suspend fun startFleetIfRequired(toolId: ChannelId, uri: URI) {
    // A true result means the URI was already handled, so nothing is launched.
    if (fleetStatusManager.openUri(uri)) {
      return
    }

    val handle = toolLauncher.launchTool(toolId, uri.toString())

    handle.await()
  }
}
