package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.system.shared.DaemonApi
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class DaemonClientHolder(override val eid: EID) : Entity {
    val daemonClient: DaemonClient by daemonClientAttr

    fun api(): DaemonApi = daemonClient.api()

    companion object : EntityType<DaemonClientHolder>(DaemonClientHolder::class, ::DaemonClientHolder) {
        // Required, so a holder is only valid once new has set this attribute.
        private val daemonClientAttr = requiredTransient<DaemonClient>("daemonClient")

        context(_: ChangeScope)
        // Runs inside a ChangeScope because it creates the entity, and the client is set at
        // creation.
        fun new(daemonClient: DaemonClient): DaemonClientHolder =
            new_ {
                it[daemonClientAttr] = daemonClient
            }
    }
}
