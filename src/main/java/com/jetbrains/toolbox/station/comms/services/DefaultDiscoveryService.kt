/*
 * Tracks IDEs on the discovery socket: newIde registers a connection with a one-slot status
 * stream, ideStatusUpdate feeds that stream, and ideDisconnected drops both. ideStatus relays a
 * connection's statuses only while that connection stays in the StateFlow list.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.utils.StationConstants
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Keeps the IDEs that said hello on the discovery socket, and their latest statuses, until their
 * sockets close.
 */
class DefaultDiscoveryService : DiscoveryService {
  private val connections = MutableStateFlow<List<IdeConnection>>(emptyList())
  /**
   * replay = 1 with DROP_OLDEST keeps just the newest status, so tryEmit always succeeds and a new
   * collector first gets the latest one.
   */
  private val statuses = ConcurrentHashMap<String, MutableSharedFlow<IdeStatus>>()

  override val connectionsFlow: StateFlow<List<IdeConnection>> = connections

  /**
   * Registers the IDE of [hello]; [send] reaches it over its discovery socket.
   */
  fun newIde(hello: IdeHello, send: suspend (DiscoveryMessage) -> Unit): IdeConnection {
    val connection = IdeConnection.of(hello)
    Logger.info("IDE connected to the station: ${connection.productCode}-${connection.toolVersion}, pid ${connection.pid}, id ${connection.connectionId}")
    statuses[connection.connectionId] = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    // A repeated connectionId replaces the old entry rather than duplicating it.
    connections.update { list -> list.filterNot { it.connectionId == connection.connectionId } + connection }
    return connection
  }

  fun ideStatusUpdate(connection: IdeConnection, status: IdeStatus) {
    // Statuses for unknown or already disconnected ids are dropped.
    statuses[connection.connectionId]?.tryEmit(status)
  }

  fun ideDisconnected(connection: IdeConnection) {
    Logger.info("IDE disconnected from the station: ${connection.productCode}-${connection.toolVersion}, id ${connection.connectionId}")
    // Removed by equality with the given connection object, not by id.
    connections.update { list -> list - connection }
    statuses.remove(connection.connectionId)
  }

  override fun ideStatus(connection: IdeConnection): Flow<IdeStatus> {
    // A connection that has already disconnected gets an empty flow.
    val source = statuses[connection.connectionId] ?: return emptyFlow()
    return channelFlow {
      launch {
        // Returns once the connection leaves the list; close() then ends the flow, which the
        // never-completing shared flow below would not do by itself.
        connections.takeWhile { connection in it }.collect {}
        close()
      }
      source.collect { send(it) }
    }
  }

  override fun getIdeConnectionOrNull(context: HttpContext): IdeConnection? {
    val id = context.headers[StationConstants.ideIdHeader] ?: return null
    // A missing header, or no unique connection with that id, gives null.
    return connections.value.singleOrNull { it.connectionId == id }
  }
}
