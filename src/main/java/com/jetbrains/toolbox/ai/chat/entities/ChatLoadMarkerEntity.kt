/*
 * Tracks loading for one chat session. It records whether loading has finished and which storage
 * it produced. It also records how many requests are running, when the last one ended and whether
 * an unload has been scheduled. Markers are created with new and looked up with find.
 * incrementCount and decrementCount bracket each request, and decrementCount also stamps the end
 * time.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.WallClockEntity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer
import kotlin.time.Instant

class ChatLoadMarkerEntity(override val eid: EID) : Entity {

    companion object : DurableEntityType<ChatLoadMarkerEntity>(
        ChatLoadMarkerEntity::class, ::ChatLoadMarkerEntity
    ) {
        /**
         * UNIQUE lets find resolve a session to at most one marker.
         */
        private val SessionAttr = requiredRef<ChatSessionEntity>("session", RefFlags.UNIQUE)
        private val LoadCompleteAttr = requiredValue("loadComplete", Boolean.serializer())
        private val RequestCountAttr = requiredValue("requestCount", Int.serializer())
        private val LastRequestEndedAttr = requiredValue("lastRequestEnded", Instant.serializer())
        private val UnloadScheduledAttr = requiredValue("unloadScheduled", Boolean.serializer())
        /**
         * Set only by setDone. UNIQUE lets each storage be linked from at most one marker.
         */
        private val LoadedStorage =
            optionalRef<ChatStorageEntity>("loadedStorage", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

        internal fun find(session: ChatSessionEntity): ChatLoadMarkerEntity? =
            entity(SessionAttr, session)

        context(_: ChangeScope)
        internal fun new(session: ChatSessionEntity): ChatLoadMarkerEntity = shared {
            ChatLoadMarkerEntity.new {
                it[SessionAttr] = session
                it[LoadCompleteAttr] = false
                it[RequestCountAttr] = 0
                // Starts at creation time, so the field holds a value before any request has
                // ended.
                it[LastRequestEndedAttr] = WallClockEntity.now()
                it[UnloadScheduledAttr] = false
            }
        }
    }

    val session by SessionAttr

    val isDone by LoadCompleteAttr

    context(_: ChangeScope)
    /**
     * Null is accepted and leaves the marker complete with no linked storage.
     */
    fun setDone(loadedStorage: ChatStorageEntity?) {
        this[LoadCompleteAttr] = true
        this[LoadedStorage] = loadedStorage
    }

    val requestCount by RequestCountAttr

    val unloadScheduled by UnloadScheduledAttr

    context(_: ChangeScope)
    fun setUnloadScheduled() {
        this[UnloadScheduledAttr] = true
    }

    context(_: ChangeScope)
    fun incrementCount() {
        // Counts requests in progress. It is 0 after new, 1 after one incrementCount and back to 0
        // after the matching decrementCount.
        this[RequestCountAttr] = requestCount + 1
    }

    context(_: ChangeScope)
    fun decrementCount() {
        this[RequestCountAttr] = requestCount - 1
        // Records when the count last went down, whether or not it reached zero.
        this[LastRequestEndedAttr] = WallClockEntity.now()
    }
}
