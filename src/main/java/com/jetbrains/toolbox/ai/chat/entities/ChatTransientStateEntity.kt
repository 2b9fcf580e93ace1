/*
 * Keeps one entity holding the new-chat state and the visible AI gateway state, created on first
 * write. Reads fall back to NewChatState.DEFAULT when the entity is absent. Both setters first
 * ensure the entity exists, starting from DEFAULT and Loading, and then overwrite only their own
 * attribute.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

/**
 * Holds transient chat UI state: the new chat state and the AI gateway state
 */
class ChatTransientStateEntity(override val eid: EID) : Entity {
  val newChat: NewChatState by NewChatStateAttr
  val gatewayState: AIGatewayVisibleState by GatewayStateAttr

  companion object : DurableEntityType<ChatTransientStateEntity>(ChatTransientStateEntity::class,
                                                                 factory = ::ChatTransientStateEntity) {
    private val NewChatStateAttr = requiredValue("newChatState", NewChatState.serializer())
    private val GatewayStateAttr = requiredValue("gatewayState", AIGatewayVisibleState.serializer())

    /**
     * Reading does not create the entity: when none exists, the default is returned.
     */
    fun newChat(): NewChatState = singleOrNull()?.newChat ?: NewChatState.DEFAULT

    /**
     * Reuses the entity when present, or else creates it in the shared scope with both required
     * attributes filled, so the setters always have a target.
     */
    fun ensureChatTransientStateExists(changeScope: ChangeScope): ChatTransientStateEntity {
      return changeScope.shared {
        singleOrNull()
        ?: new {
          it.set(NewChatStateAttr, NewChatState.DEFAULT)
          it.set(GatewayStateAttr, AIGatewayVisibleState.Loading)
        }
      }
    }

    fun setNewChatState(changeScope: ChangeScope, newChat: NewChatState) {
      // The gateway state is left as it was.
      changeScope.set(ensureChatTransientStateExists(changeScope), NewChatStateAttr, newChat)
    }

    fun setGatewayState(changeScope: ChangeScope, state: AIGatewayVisibleState) {
      // The new-chat state is left as it was.
      changeScope.set(ensureChatTransientStateExists(changeScope), GatewayStateAttr, state)
    }
  }
}
