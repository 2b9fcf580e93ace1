/*
 * Defines a durable entity type whose only attribute is an IDE connection, held as an unindexed
 * transient value that defaults to null; newTransient opens its own change to create one.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import fleet.kernel.DurableEntityType
import fleet.kernel.change

class IntellijTransientClientApplication(override val eid: Int) : Entity {
  val ideConnection: IdeConnection? by ideConnectionAttr

  companion object : DurableEntityType<IntellijTransientClientApplication>(
    IntellijTransientClientApplication::class,
    ::IntellijTransientClientApplication,
  ) {
    private val ideConnectionAttr = optionalTransient<IdeConnection>("ideConnection", Indexing.NOT_INDEXED, null)

    /**
     * Suspends because change runs the write as its own transaction.
     */
    suspend fun newTransient(ideConnection: IdeConnection): IntellijTransientClientApplication = change {
      new {
        it[ideConnectionAttr] = ideConnection
      }
    }
  }
}
