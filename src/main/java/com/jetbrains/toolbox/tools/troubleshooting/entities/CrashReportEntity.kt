/*
 * Declares a crash report database entity whose single attribute is a required channel id, stored
 * with the ChannelId serializer and readable only inside the class.
 */
package com.jetbrains.toolbox.tools.troubleshooting.entities

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.tools.model.ChannelId

class CrashReportEntity(override val eid: Int) : Entity {
    private val channelId: ChannelId by channelIdAttr

    companion object : EntityType<CrashReportEntity>(CrashReportEntity::class, ::CrashReportEntity) {
        private val channelIdAttr = requiredValue("channelId", ChannelId.serializer())
    }
}
