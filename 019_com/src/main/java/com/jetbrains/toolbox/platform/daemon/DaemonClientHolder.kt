/*
 * Wraps a DaemonClient in a rhizomedb entity so other code can reach the daemon through the
 * database. createHolder must run inside a ChangeScope to create the entity with the client
 * attribute set. api() then suspends until that client's awaitConnected returns a DaemonApi.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.ktor.DaemonApi
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class DaemonClientHolder(override val eid: Int) : Entity {
  companion object :
    EntityType<DaemonClientHolder>(
      DaemonClientHolder::class,
      ::DaemonClientHolder,
    ) {
    private val daemonClientAttr = requiredTransient<DaemonClient>("daemonClient")

    fun createHolder(scope: ChangeScope, daemonClient: DaemonClient) =
      with(scope) { new {
        it[daemonClientAttr] = daemonClient
      } }
  }

  val daemonClient by daemonClientAttr

  suspend fun api(): DaemonApi = daemonClient.awaitConnected()
}
