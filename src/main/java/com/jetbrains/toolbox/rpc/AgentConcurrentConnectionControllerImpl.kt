/*
 * Keeps track of at most one RPC connection and a set of REST connections, with all bookkeeping
 * guarded by one lock. Registering a connection records it and adds a completion handler that
 * removes it once its job finishes. The drop methods detach connections while holding the lock,
 * then call the suspending drop after releasing it. Registering a new RPC connection replaces the
 * previous active one and drops it.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agent.AgentConcurrentConnectionController
import com.jetbrains.toolbox.agent.AgentConnection
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class AgentConcurrentConnectionControllerImpl : AgentConcurrentConnectionController {
  private val lock = Any()
  private var currentRpcConnection: AgentConnection? = null
  private val currentRestConnections: LinkedHashSet<AgentConnection> = linkedSetOf()

  override suspend fun hasRpcConnection(): Boolean = synchronized(lock) {
    // Clears a connection that is no longer active, so the result reflects whether the connection
    // is live and not only whether it was registered.
    currentRpcConnection = currentRpcConnection?.takeIf { it.isActive }
    currentRpcConnection != null
  }

  override suspend fun registerRpcConnection(connection: AgentConnection) {
    val previousConnection = synchronized(lock) {
      // Registering the same instance again does not drop it, and an inactive previous connection
      // is replaced without being dropped.
      val connectionToDrop = currentRpcConnection?.takeIf { it.isActive && it !== connection }
      currentRpcConnection = connection
      connection.job.invokeOnCompletion {
        synchronized(lock) {
          // The identity check keeps a finishing older connection from clearing a newer one
          // registered after it.
          if (currentRpcConnection === connection) {
            currentRpcConnection = null
          }
        }
      }
      connectionToDrop
    }
    previousConnection?.drop()
  }

  override suspend fun dropRpcConnection() {
    val currentConnection = synchronized(lock) {
      val connectionToDrop = currentRpcConnection?.takeIf { it.isActive }
      currentRpcConnection = null
      connectionToDrop
    }
    currentConnection?.drop()
  }

  suspend fun registerRestConnection(connection: AgentConnection) {
    synchronized(lock) {
      currentRestConnections.add(connection)
      connection.job.invokeOnCompletion {
        synchronized(lock) {
          currentRestConnections.remove(connection)
        }
      }
    }
  }

  override suspend fun dropRestConnection() {
    val currentConnections = synchronized(lock) {
      // Inactive entries stay in the set until their own completion handler removes them.
      val connectionsToDrop = currentRestConnections.filter { it.isActive }
      currentRestConnections.removeAll(connectionsToDrop.toSet())
      connectionsToDrop
    }
    // Drops run concurrently, a failing drop does not cancel the others, and the call returns only
    // after all of them finish.
    supervisorScope {
      for (connection in currentConnections) {
        launch {
          connection.drop()
        }
      }
    }
  }
}
