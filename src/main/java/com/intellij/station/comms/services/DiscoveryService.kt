package com.intellij.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.discovery.IdeStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The IDEs connected to the station.
 */
interface DiscoveryService {
  val connectionsFlow: StateFlow<List<IdeConnection>>

  /**
   * The statuses [connection] reports from now on; the flow ends when the IDE disconnects.
   */
  fun ideStatus(connection: IdeConnection): Flow<IdeStatus>

  /**
   * The IDE that sent the request of [context], by the id in its header; null when the header is
   * missing or no connected IDE has that id.
   */
  fun getIdeConnectionOrNull(context: HttpContext): IdeConnection?
}
