/*
 * Stores a running daemon client and its start time mark as a rhizomedb entity, so other code can
 * reach the daemon's system API through the database. Both values are set together when the entity
 * is created inside a change scope.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.time.TimeSource

class DaemonClientHolder(override val eid: EID) : Entity {
    val daemonClient: DaemonClient by daemonClientAttr

    /** When the client was started: the holder's age includes the client's own start. */
    val startedAt: TimeSource.Monotonic.ValueTimeMark by startedAtAttr

    /**
     * Builds a system API view from the stored client on each call rather than keeping one.
     */
    fun api(): DaemonSystemApi = daemonClient.daemonSystemApi()

    companion object : EntityType<DaemonClientHolder>(DaemonClientHolder::class, ::DaemonClientHolder) {
        // Both attributes are required, so new must set each one for the entity to be complete.
        private val daemonClientAttr = requiredTransient<DaemonClient>("daemonClient")
        private val startedAtAttr = requiredTransient<TimeSource.Monotonic.ValueTimeMark>("startedAt")

        context(_: ChangeScope)
        fun new(daemonClient: DaemonClient, startedAt: TimeSource.Monotonic.ValueTimeMark): DaemonClientHolder =
            new {
                it[daemonClientAttr] = daemonClient
                it[startedAtAttr] = startedAt
            }
    }
}
