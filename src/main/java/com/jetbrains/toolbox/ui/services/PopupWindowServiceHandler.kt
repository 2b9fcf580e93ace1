/*
 * Serves project-popup requests sent by a connected IDE. It first looks up the IDE's channel
 * through the tool manager, then asks the popup windows to show that channel's project popup at
 * the requested screen point, switching to the Swing dispatcher for that call.
 */
package com.jetbrains.toolbox.ui.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

internal class PopupWindowServiceHandler(
  private val popupWindows: PopupWindows,
  private val toolManager: ToolManager,
  discoveryService: DiscoveryService,
) : StationRestServiceHandler<ProjectPopupRequest, Unit>(discoveryService) {

  override val metaInfo: ServiceMetaInfo<ProjectPopupRequest, Unit> = ProjectPopupService

  /**
   * If no channel can be found for the IDE, the request ends with a 404 StationHttpException
   * before any UI work, so no popup appears.
   */
  override suspend fun handle(request: ProjectPopupRequest, fromIde: IdeConnection) {
    // Determine the source channel for the IDE request
    val channel = toolManager.tryFindChannelId(fromIde)
                  ?: throw StationHttpException(404, "Can't detect channel for a given IDE")

    // withContext suspends handle until showProjectPopup returns on the Swing thread, so the reply
    // is sent only after the popup call has finished.
    withContext(Dispatchers.Swing) {
      popupWindows.showProjectPopup(channel.value, Point(request.positionX, request.positionY))
    }
  }
}
