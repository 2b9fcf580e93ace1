/*
 * Models a chat session as a durable database entity that holds its id, language model, optional
 * title, processing state and three timestamps. The state-changing methods and interaction run
 * inside a change scope, and each state switch also stamps the access and update times.
 * withLoadedContent guards access to the session's storage with a shared load marker: it raises
 * the marker's count, waits for the marker to be done, runs the caller's block and then lowers the
 * count. New sessions are created through the companion, and findById looks them up.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.kernel.waitFor
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer
import org.tinylog.kotlin.Logger
import java.util.UUID

/**
 * Represents a chat session.
 */
public class ChatSessionEntity(override val eid: Int) : Entity {
    /**
     * Unique-indexed, so findById can resolve a session from this value; new assigns a random UUID
     * string.
     */
    public val id: String by IdAttr

    public val llm: LLMPointer by LlmAttr

    public val title: String? by TitleAttr

    public val state: ChatState by StateAttr

    /**
     * Private and written only by interaction, so other code reads only updated and created.
     */
    private val accessed: Instant by AccessedAttr

    public val updated: Instant by UpdatedAttr

    public val created: Instant by CreatedAttr

    context(_: ChangeScope)
    public fun setTitle(newTitle: String?) {
        this[TitleAttr] = newTitle
    }

    context(_: ChangeScope)
    public fun changeLlm(newLlm: LLMPointer) {
        this[LlmAttr] = newLlm
    }

    context(_: ChangeScope)
    /**
     * startProcessing, goIdle and startFunctionCalling follow the same pattern: set the state,
     * then stamp accessed and updated in the same change.
     */
    public fun startProcessing() {
        this[StateAttr] = ChatState.Processing
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    public fun goIdle() {
        this[StateAttr] = ChatState.Idle
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    public fun startFunctionCalling() {
        this[StateAttr] = ChatState.FunctionsCalling
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    /**
     * One clock reading is shared by every flag that is set, so flagged timestamps are equal, for
     * example accessed and updated after a state switch; unflagged ones are left unchanged.
     */
    public fun interaction(
        accessed: Boolean = false,
        updated: Boolean = false,
        created: Boolean = false,
    ) {
        val now = WallClockEntity.now()
        if (accessed) {
            this[AccessedAttr] = now
        }
        if (updated) {
            this[UpdatedAttr] = now
        }
        if (created) {
            this[CreatedAttr] = now
        }
    }

    /**
     * Returns the load marker of this chat session, creating it if there is none yet.
     */
    context(_: ChangeScope)
    public fun createLoadMarker(): ChatLoadMarkerEntity =
        ChatLoadMarkerEntity.find(this) ?: ChatLoadMarkerEntity.new(this)

    /**
     * Waits until no unload of the load marker is scheduled, then gets or creates
     * the marker and increments its count. Retries if an unload got scheduled meanwhile.
     *
     * @return The load marker whose count was incremented.
     */
    private suspend fun createLoadMarkerAndBumpCount(): ChatLoadMarkerEntity {
      // waitFor and change are separate steps, so an unload can be scheduled between them; the
      // flag is checked again inside the change, and the loop retries until the count is raised on
      // a marker with no unload scheduled.
      while (true) {
        waitFor {
          !(ChatLoadMarkerEntity.find(this@ChatSessionEntity)?.unloadScheduled ?: false)
        }
        val created = change {
          val marker = createLoadMarker()
          if (marker.unloadScheduled) {
            // Returning null leaves the count untouched and tells the loop to wait again.
            return@change null
          }
          marker.incrementCount()
          marker
        }
        if (created != null) return created
      }
    }

    /**
     * Executes the [block] with the storage of this chat session once its load marker is done.
     * If no storage exists, the session is deleted and null is returned.
     * The load marker's count is decremented afterwards.
     */
    public suspend fun <T> withLoadedContent(block: suspend ChatStorageEntity.() -> T): T? {
        // Each count increment here is matched by exactly one decrement in the finally block
        // below, including when the block throws.
        val marker = createLoadMarkerAndBumpCount()
        try {
            // Suspends until the marker's isDone becomes true; the first true value ends the wait.
            query { marker.isDone }.first { it }
            val chatStorage = ChatStorageEntity.findFor(this)
            // A session without storage is deleted and yields null, so callers must handle a null
            // result as well as the block's own value.
            return if (chatStorage == null) {
                Logger.warn { "No storage loaded for chat session $id, deleting it" }
                change {
                    delete(this@ChatSessionEntity)
                }
                null
            } else {
                block(chatStorage)
            }
        } finally {
            // NonCancellable lets the decrement commit even if the calling coroutine was
            // cancelled; otherwise the count would stay raised.
            withContext(NonCancellable) {
                change {
                    // The marker may no longer exist by now, in which case there is nothing to
                    // decrement.
                    if (marker.exists()) {
                        marker.decrementCount()
                    }
                }
            }
        }
    }

    context(_: ChangeScope)
    public fun setCurrent() {
        ChatCommonStateEntity.setCurrentSession(this@ChatSessionEntity)
    }

    /**
     * The companion declares the stored attributes and builds ChatSessionEntity instances from
     * entity ids.
     */
    public companion object : DurableEntityType<ChatSessionEntity>(
        ChatSessionEntity::class,
        ::ChatSessionEntity
    ) {
        private val IdAttr =
            requiredValue("id", String.serializer(), Indexing.UNIQUE)

        private val LlmAttr =
            requiredValue("llm", LLMPointer.serializer())

        private val TitleAttr =
            optionalValue("title", String.serializer())

        private val StateAttr =
            requiredValue("state", ChatState.serializer())

        private val AccessedAttr =
            requiredValue("accessed", Instant.serializer())

        private val UpdatedAttr =
            requiredValue("updated", Instant.serializer())

        private val CreatedAttr =
            requiredValue("created", Instant.serializer())

        context(_: ChangeScope)
        public fun new(
            llm: LLMPointer,
            state: ChatState = ChatState.Idle,
            accessed: Instant? = null,
            updated: Instant? = null,
            created: Instant? = null
        ): ChatSessionEntity {
          return shared {
            new {
              val now = com.jetbrains.toolbox.rhizome.WallClockEntity.now()
              it[IdAttr] = UUID.randomUUID().toString()
              it[LlmAttr] = llm
              it[StateAttr] = state
              // Each missing timestamp falls back to one shared now, so a session created with no
              // timestamps gets equal accessed, updated and created values.
              it[AccessedAttr] = accessed ?: now
              it[UpdatedAttr] = updated ?: now
              it[CreatedAttr] = created ?: now
              // Setting the storage key places the entity under the toolbox's durable storage.
              it[Durable.storageKeyAttr] = com.jetbrains.toolbox.rhizome.toolboxStorageKey
            }
          }
        }

        /**
         * Returns null when no session has this id.
         */
        public fun findById(id: String): ChatSessionEntity? {
            return entity(IdAttr, id)
        }
    }
}
