/*
 * Stores freeze reports as durable database entities, each linking a process id to a tool channel
 * id. Both attributes carry unique indexes, so at most one report exists per pid and per channel.
 * reportIfNew checks both before calling new. Changes need a ChangeScope.
 */
package com.jetbrains.toolbox.tools.troubleshooting.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class FreezeReportEntity(override val eid: Int) : Entity {
    val pid: Pid by pidAttr
    val channelId: ChannelId by channelIdAttr

    companion object : DurableEntityType<FreezeReportEntity>(FreezeReportEntity::class, ::FreezeReportEntity) {
        /**
         * The unique index is what lets findByPid, and the channel lookup in reportIfNew, resolve
         * to at most one entity.
         */
        private val pidAttr = requiredValue("pid", Pid.serializer(), Indexing.UNIQUE)
        private val channelIdAttr = requiredValue("channelId", ChannelId.serializer(), Indexing.UNIQUE)

        context(_: ChangeScope)
        /**
         * No duplicate check is made here; callers that need one use reportIfNew.
         */
        fun new(pid: Pid, channelId: ChannelId): FreezeReportEntity = shared {
            new {
                it[pidAttr] = pid
                it[channelIdAttr] = channelId
            }
        }

        fun findByPid(pid: Pid): FreezeReportEntity? = entity(pidAttr, pid)

        context(_: ChangeScope)
        fun clearAll() {
            // Deletes every report of this type, not only those for one channel.
            all().forEach { it.delete() }
        }

        /** Creates a report for [pid] unless one already exists; returns whether it was created. */
        context(_: ChangeScope)
        fun reportIfNew(pid: Pid, channelId: ChannelId): Boolean {
            // Checking first keeps a second report for the same pid or channel id out of the unique indexes.
            if (findByPid(pid) == null && entity(channelIdAttr, channelId) == null) {
                new(pid, channelId)
                return true
            }
            return false
        }
    }
}
