/*
 * Defines the durable database entity for one stored chat. It holds a model pointer, an optional
 * title, the conversation, a chat state, and access, update and creation instants. Each is exposed
 * as a read-only property delegated to an attribute declared privately in the companion.
 */
package com.jetbrains.toolbox.ai.chat.entities

import ai.grazie.model.llm.chat.v5.LLMChat

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer

import fleet.kernel.DurableEntityType

import kotlinx.datetime.Instant

class ChatRecordEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<ChatRecordEntity>(
    "com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity:1",
    "<unknown>",
    ::ChatRecordEntity
  ) {
    private val TimestampAttr = requiredValue<Instant>("timestamp")
    /**
     * The model pointer is read and written through LLMPointer's legacy serializer instead of a
     * default one.
     */
    private val LlmAttr = requiredValue<LLMPointer>("llm", LLMPointer.LegacySerializer)
    private val TitleAttr = optionalValue<String>("title")
    private val ChatAttr = requiredValue<LLMChat>("chat")
    /**
     * Entities stored without a state value read back as ChatState.Idle.
     */
    private val StateAttr = requiredValue<ChatState>("state", defaultValue = { ChatState.Idle })
    private val AccessedAttr = requiredValue<Instant>("accessed")
    private val UpdatedAttr = requiredValue<Instant>("updated")
    private val CreatedAttr = requiredValue<Instant>("created")
  }

  val llm by LlmAttr
  /**
   * Title is the only exposed attribute declared optional, so it can be null.
   */
  val title by TitleAttr
  val chat by ChatAttr
  val state by StateAttr
  val accessed by AccessedAttr
  val updated by UpdatedAttr
  val created by CreatedAttr
}
