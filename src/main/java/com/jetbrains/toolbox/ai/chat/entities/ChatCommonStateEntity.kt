/*
 * Keeps one shared record of chat-wide UI state: which session is current, whether the history
 * sidebar is expanded and whether the AI service is available. Every mutator goes through
 * ensureChatStateExists first, so callers inside a ChangeScope never create the record themselves.
 * The three read-only properties expose the stored values.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class ChatCommonStateEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<ChatCommonStateEntity>(
        ChatCommonStateEntity::class, 1, ::ChatCommonStateEntity
    ) {
        private val CurrentSessionAttr = optionalRef<ChatSessionEntity>("currentSession")
        private val HistorySidebarExpandedAttr = requiredValue("historySidebar", Boolean.serializer())
        private val AiServiceAvailableAttr = requiredValue("aiServiceAvailable", Boolean.serializer())

        context(_: ChangeScope)
        fun ensureChatStateExists(): ChatCommonStateEntity {
            // Reuses the existing record when singleOrNull finds one. Otherwise it creates the
            // record inside shared, with both flags false, no current session and the toolbox
            // storage key.
            return singleOrNull()
                ?: shared {
                    ChatCommonStateEntity.new {
                        it[HistorySidebarExpandedAttr] = false
                        it[AiServiceAvailableAttr] = false
                        it[Durable.storageKeyAttr] = toolboxStorageKey
                    }
                }
        }

        context(_: ChangeScope)
        fun setCurrentSession(session: ChatSessionEntity?) {
            // Passing null clears the current session. A non-null session is also marked through
            // interaction(accessed = true).
            ensureChatStateExists()[CurrentSessionAttr] = session
            session?.interaction(accessed = true)
        }

        context(_: ChangeScope)
        fun toggleHistorySidebar() {
            ensureChatStateExists().let {
                // Flips the stored flag in place. A fresh record starts at false, so the first
                // call turns it to true and the second turns it back to false.
                it[HistorySidebarExpandedAttr] = !it[HistorySidebarExpandedAttr]
            }
        }

        context(_: ChangeScope)
        fun setAiServiceAvailable(available: Boolean) {
            ensureChatStateExists()[AiServiceAvailableAttr] = available
        }
    }

    val currentSession by CurrentSessionAttr
    val aiServiceAvailable by AiServiceAvailableAttr
    val historySidebarExpanded by HistorySidebarExpandedAttr
}
