/*
 * Stores one chat conversation as a durable entity: the model pointer, an optional title, the chat
 * content, its state and three instants for access, update and creation. Each attribute is bound
 * to a kotlinx serializer that turns the value into its stored form and back. Reading a record
 * gives only read-only properties, and the companion declares the attribute schema.
 */
package com.jetbrains.toolbox.ai.chat.entities

import ai.grazie.model.llm.chat.v5.LLMChat
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import fleet.kernel.DurableEntityType
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

/**
 * The opt-in is required because kotlin.time.Instant is still marked experimental.
 */
@OptIn(ExperimentalTime::class)
class ChatRecordEntity(override val eid: EID): Entity {
    /**
     * Private, so only this class can read the timestamp.
     */
    private val timestamp by TimestampAttr
    val llm by LlmAttr
    val title by TitleAttr
    val chat by ChatAttr
    val state by StateAttr
    val accessed by AccessedAttr
    val updated by UpdatedAttr
    val created by CreatedAttr

    companion object : DurableEntityType<ChatRecordEntity>(
        "com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity:1",
        "<unknown>",
        ::ChatRecordEntity
    ) {
        private val TimestampAttr = requiredValue("timestamp", Instant.serializer())
        /**
         * Stored and read through LegacySerializer, so any change to that serializer changes how
         * existing records are read.
         */
        private val LlmAttr = requiredValue("llm", LLMPointer.LegacySerializer)
        /**
         * Optional, so title is null until a value is set.
         */
        private val TitleAttr = optionalValue("title", String.serializer())
        private val ChatAttr = requiredValue("chat", LLMChat.serializer())
        /**
         * The trailing lambda supplies ChatState.Idle as the default state value.
         */
        private val StateAttr = requiredValue("state", ChatState.serializer()) { ChatState.Idle }
        private val AccessedAttr = requiredValue("accessed", Instant.serializer())
        private val UpdatedAttr = requiredValue("updated", Instant.serializer())
        private val CreatedAttr = requiredValue("created", Instant.serializer())
    }
}
