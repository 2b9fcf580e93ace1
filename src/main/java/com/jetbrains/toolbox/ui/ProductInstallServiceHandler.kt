/*
 * Answers messages from an installer. A check request reports whether a product is installed, with
 * its version and build. An install request picks a version and build from the available versions,
 * shows the main window at the requested position, starts the install, and can launch the tool
 * once its channel appears in the tool model. Response-type messages sent as requests are
 * rejected, and any exception becomes a failed InstallResponse carrying the exception message.
 */
package com.jetbrains.toolbox.ui

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.services.ProductInstallMessage
import com.intellij.station.comms.common.services.ProductInstallService
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.ui.window.WindowRegion
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import com.jetbrains.toolbox.ui.window.placeMainWindowAt
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.Logger

class ProductInstallServiceHandler(
  private val toolManager: ToolManager,
  private val toolsFacade: AvailableToolsFacade,
  private val toolLaunchManager: ToolLaunchManager,
  private val coroutineScope: CoroutineScope,
) :
  StationRestRequestHandler<ProductInstallMessage, ProductInstallMessage> {
  override val metaInfo = ProductInstallService

  override suspend fun handle(
    request: ProductInstallMessage,
    context: HttpContext,
  ): ProductInstallMessage {
    Logger.debug { "Installer sent a request: $request" }

    return try {
      when (request) {
        is ProductInstallMessage.ProductCheckRequest -> {
          // The tool is found by comparing the ToolId built from productId against each tool in
          // the manager's state, and the first match wins. If nothing matches, the reply says "not
          // installed" with null version and build.
          val product = toolManager.state.values.firstOrNull { it.value.tool.toolId == ToolId(request.productId) }?.value?.tool
          if (product != null) {
            ProductInstallMessage.ProductCheckResponse(
              installed = true,
              version = product.versionName,
              buildNumber = product.buildNumber.toString()
            )
          }
          else {
            ProductInstallMessage.ProductCheckResponse(
              installed = false,
              version = null,
              buildNumber = null
            )
          }
        }
        is ProductInstallMessage.InstallRequest -> {
          val tool = request.productId
          val toolId = ToolId(tool)
          val availableTool = toolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolId))
          val versions = toolsFacade.versions.queryVersionsOrNull(toolId)
          // Unknown tool info, null versions and an empty version list all give the same not-found
          // failure. This means the later version and build lookups only run when at least one
          // version exists.
          if (availableTool == null || versions == null || versions.isEmpty()) {
            Logger.error { "Tool with id $tool not found" }
            return ProductInstallMessage.InstallResponse(
              success = false,
              errorMessage = "Requested product $tool not found"
            )
          }
          val latestVersion = versions.getStableVersion().version.name
          // If the request has no version, the stable version's name is used.
          val versionRequested = request.version ?: latestVersion

          // For example, if the request asks for a version name that no entry has, the stable
          // version's name is used instead and a warning is logged.
          val version = if (versions.any { it.version.name == versionRequested }) {
            versionRequested
          }
          else {
            Logger.warn { "Requested version $versionRequested not found, falling back to latest stable version $latestVersion" }
            latestVersion
          }

          // This is the latest build of the chosen version, or the stable version's latest build
          // if no entry has that name.
          val latestBuild = versions.firstOrNull { it.version.name == version }?.latestBuild?.id ?: versions.getStableVersion().latestBuild.id
          // Build ids are compared as strings against request.buildNumber. A missing or unmatched
          // build number falls back to latestBuild.
          val buildNumber = versions.firstOrNull { it.version.name == version }?.builds?.firstOrNull { it.id.toString() == request.buildNumber }?.id
                            ?: run {
                              Logger.warn { "Requested build ${request.buildNumber} not found for version $version, falling back to latest build $latestBuild" }
                              latestBuild
                            }
          // The window is placed and shown in one change block before the install starts.
          change {
            placeMainWindowAt(WindowRegion(request.windowPos.x, request.windowPos.y, request.windowPos.width, request.windowPos.height))
            WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow)
          }
          Logger.info { "Installing ${availableTool.toolId} $version $buildNumber" }
          // The returned channel id is what the launch coroutine waits for in the tool model.
          val channelId = toolManager.install(availableTool.toolId, version, buildNumber, InstallSource.Installer)

          if (request.openTool) {
            // The launch runs in the handler's scope, so the reply does not wait for it. success =
            // true only means the install was started.
            coroutineScope.launch {
              // Wait until the installed channel shows up in the tool model before launching it
              toolManager.model.first { it.containsKey(channelId) }
              Logger.info { "Installation finished for ${availableTool.toolId}, launching the tool" }
              toolLaunchManager.launchTool(channelId, availableTool.toolId)
            }
          }
          ProductInstallMessage.InstallResponse(success = true)
        }

        is ProductInstallMessage.InstallResponse -> {
          Logger.error { "Received invalid command: InstallResponse" }
          // A ProductCheckResponse received as a request is also answered with an InstallResponse.
          ProductInstallMessage.InstallResponse(false, "Invalid command")
        }

        is ProductInstallMessage.ProductCheckResponse -> {
          Logger.error { "Received invalid message: ProductCheckResponse" }
          ProductInstallMessage.InstallResponse(false, "Invalid command")
        }
      }
    }
    catch (e: Exception) {
      // The catch covers every branch, so even a failed check request is answered with an
      // InstallResponse.
      Logger.error(e) { "Error during installation: ${e.message}" }
      ProductInstallMessage.InstallResponse(false, e.message)
    }
  }

}
