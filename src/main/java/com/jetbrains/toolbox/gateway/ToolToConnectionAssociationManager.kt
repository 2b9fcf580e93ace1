package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class ToolToConnectionAssociationManager {
  /**
   * Mapping of dev environments to the associations of their tool channels with active connections.
   * An entry is removed once the environment scope completes.
   */
  private val map: ConcurrentHashMap<DevEnvironmentId, ToolToConnectionAssociation> = ConcurrentHashMap()

  class ToolToConnectionAssociation(private val environmentScope: CoroutineScope) {

    private val innerMap: ConcurrentHashMap<RemoteChannelId, JBClientConnectionHandle> = ConcurrentHashMap<RemoteChannelId, JBClientConnectionHandle>()

    fun getConnectionForTool(channelId: RemoteChannelId): JBClientConnectionHandle? {
      return innerMap[channelId]
    }

    /**
     * Registration of channel and connection for that channel. Launches cleanup if connection is closed
     */
    fun registerConnectionForTool(channelId: RemoteChannelId, jbClientConnectionHandle: JBClientConnectionHandle) {

      innerMap[channelId] = jbClientConnectionHandle

      environmentScope.launch {
        try {
          jbClientConnectionHandle.awaitClose()
        }
        finally {
          // In finally so the entry is also dropped when this wait is cancelled along with the
          // environment scope.
          innerMap.remove(channelId, jbClientConnectionHandle)
        }
      }
    }
  }

  fun create(devEnvironmentId: DevEnvironmentId, environmentScope: CoroutineScope): ToolToConnectionAssociation {
    // A repeated call for the same environment returns the existing association, and the scope
    // passed that time is ignored.
    return map.computeIfAbsent(devEnvironmentId) {
      val toolToConnectionAssociation = ToolToConnectionAssociation(environmentScope)
      // Runs however the scope's job ends, whether normally, by failure or by cancellation, so the
      // entry never outlives its environment.
      environmentScope.coroutineContext.job.invokeOnCompletion { exception ->
        map.remove(devEnvironmentId)
      }
      return@computeIfAbsent toolToConnectionAssociation
    }
  }
}
