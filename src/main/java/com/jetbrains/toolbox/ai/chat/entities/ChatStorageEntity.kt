/*
 * Stores the message list of one chat session as a durable entity linked to the session by its id,
 * and changes that list inside a ChangeScope. Messages sit in an unordered many-valued attribute.
 * Reads sort them by their order field, and new messages take the current message count as their
 * order, so order works as a position index. A stored message is never edited in place: it is
 * removed and a new value is added. Most mutators then report an interaction to the owning
 * session, while appendUserMessage and stop delete the storage when that session cannot be found.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.remove
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionInfo
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import fleet.kernel.shared
import kotlinx.serialization.builtins.serializer
import org.tinylog.kotlin.Logger

/**
 * Represents a chat message storage - it holds messages for a single chat session
 */
class ChatStorageEntity(override val eid: EID) : Entity {
  /**
   * Resolves the owning session from the stored session id. It is null when no session with that
   * id exists, which appendUserMessage and stop treat as an orphaned storage.
   */
  val session: ChatSessionEntity?
    get() = ChatSessionEntity.findById(getRequired(SessionIdAttr))

  val messages: List<ChatMessage>
    get() {
      // The attribute keeps no order of its own, so the list is sorted here; stored orders 2, 0, 1
      // come back as 0, 1, 2.
      return getMany(MessagesAttr).sortedWith { a, b -> a.order.compareTo(b.order) }
    }

  /**
   * Any assistant answer still streaming is completed first, so its partial text is kept as a
   * finished message before the user's message follows it.
   */
  context(changeScope: ChangeScope) fun appendUserMessage(text: String) {
    session?.run {
      if (state == ChatState.Processing) {
        assistantProgressDone()
      }
      // The order is the count of stored messages, so with 3 messages the user message gets order
      // 3.
      changeScope.add(this@ChatStorageEntity, MessagesAttr,
          ChatMessage.User(this@ChatStorageEntity.getMany(MessagesAttr).size, text))

      with(changeScope) { startProcessing() }
      with(changeScope) { interaction(accessed = true, updated = true) }
    } ?: run {
      // A storage without a session has no owner, so it is deleted and the text is dropped.
      changeScope.delete(this@ChatStorageEntity)
    }
  }

  /**
   * Completes any in-progress assistant text, moves the session to idle and records the
   * interaction, or deletes the storage when its session is gone.
   */
  context(changeScope: ChangeScope) fun stop() {
    session?.run {
      assistantProgressDone()
      with(changeScope) { goIdle() }
      with(changeScope) { interaction(accessed = true, updated = true) }
    } ?: run {
      changeScope.delete(this@ChatStorageEntity)
    }
  }

  /**
   * The builder gets the count of stored messages to use as the new message's order.
   */
  context(changeScope: ChangeScope) fun appendRawMessage(builder: (newMessageId: Int) -> ChatMessage) {
    val newSize = getMany(MessagesAttr).size
    changeScope.add(this, MessagesAttr, builder(newSize))
  }

  context(changeScope: ChangeScope) fun updateAssistantInProgressResponse(newText: String, speed: TextGenerationSpeed) {
    // Only a trailing in-progress message is replaced, so each streaming update overwrites the
    // previous partial text instead of adding another entry.
    messages.lastOrNull()?.let { last ->
      if (last is ChatMessage.AssistantInProgress) {
        changeScope.remove(this, MessagesAttr, last)
      }
    }
    // The count is read after the removal, so with 4 messages whose last is in progress, the
    // replacement again gets order 3.
    changeScope.add(this, MessagesAttr, ChatMessage.AssistantInProgress(
      order = getMany(MessagesAttr).size,
      text = newText,
      generationSpeed = speed))
    with(changeScope) { session?.interaction(updated = true) }
  }

  context(changeScope: ChangeScope) fun updateAssistantInProgressFunctionCall(content: String, name: String?, id: String? = null) {
    // A non-null name starts a new function call message. A null name means content is a further
    // chunk of the newest call.
    if (name != null) {
      // Uses the name and tool group of a registered function when one matches. Otherwise it uses
      // only the given name.
      val fcInfo = LlmFunctionEntity.findForId(name)?.let { entity ->
        FunctionInfo(
          name = entity.info.name,
          group = entity.info.tool.name
        )
      } ?: FunctionInfo(name = name)

      val functionCallMessage = ChatMessage.FunctionCall(
        order = getMany(MessagesAttr).size,
        functionId = name,
        text = content,
        info = fcInfo,
        externalId = id
      )
      changeScope.add(this, MessagesAttr, functionCallMessage)
    }
    else {
      // A chunk can only be appended when the newest message is a function call. In any other case
      // it is logged and ignored.
      val lastMessage = messages.lastOrNull() as? ChatMessage.FunctionCall
      if (lastMessage == null) {
        Logger.warn { "Can't update assistant tool call, no tool call in the chat" }
        return
      }
      changeScope.remove(this, MessagesAttr, lastMessage)
      // copy keeps the original order, so the grown call keeps its position.
      val updatedFunctionCall = lastMessage.copy(text = lastMessage.text + content)
      changeScope.add(this, MessagesAttr, updatedFunctionCall)
    }
    with(changeScope) { session?.interaction(updated = true) }
  }

  /**
   * Each in-progress message becomes a completed one with the same order and text, so positions do
   * not shift.
   */
  context(changeScope: ChangeScope) fun assistantProgressDone() {
    messages.forEach { message ->
      if (message is ChatMessage.AssistantInProgress) {
        changeScope.remove(this, MessagesAttr, message)
        changeScope.add(this, MessagesAttr, ChatMessage.AssistantCompleted(order = message.order, text = message.text))
      }
    }
    with(changeScope) { session?.interaction(updated = true) }
  }

  /**
   * If the last message in the chat, excluding the Interactive requests, is from the same function as specified in functionId,
   * update it by calling the updater function and putting the updated message back.
   * If it isn't from the same function, create a new message using the specified builder
   */
  context(changeScope: ChangeScope) fun updateLastResponseOrCreateNew(
                                    functionId: String,
                                    updater: (ChatMessage.FunctionResponse) -> ChatMessage.FunctionResponse,
                                    builder: (newMessageId: Int) -> ChatMessage.FunctionResponse
  ) {
    // Trailing interactive requests are skipped before the match. With [Response(f),
    // InteractiveRequest], a call for f updates that response instead of adding a new one. A
    // response for another function, or any other message type, leads to a new message.
    val lastResponse = messages.dropLastWhile { it is ChatMessage.FunctionInteractiveRequest }.lastOrNull().run {
      when (this) {
        null -> null
        is ChatMessage.FunctionResponse -> this.takeIf { it.functionId == functionId }
        else -> null
      }
    }
    if (lastResponse != null) {
      changeScope.remove(this, MessagesAttr, lastResponse)
      changeScope.add(this, MessagesAttr, updater(lastResponse))
    }
    else {
      // The builder gets the current count as the new order.
      val newMessageId = getMany(MessagesAttr).size
      changeScope.add(this, MessagesAttr, builder(newMessageId))
    }
    with(changeScope) { session?.interaction(updated = true) }
  }

  /**
   * Removes every stored message and adds the given ones unchanged. Their order values are not
   * reassigned, and no interaction is reported to the session.
   */
  context(changeScope: ChangeScope) fun replaceMessages(newMessages: List<ChatMessage>) {
    for (stored in messages) {
      changeScope.remove(this, MessagesAttr, stored)
    }
    for (message in newMessages) {
      changeScope.add(this, MessagesAttr, message)
    }
  }

  context(changeScope: ChangeScope) fun updateInteractiveRequest(
                               requestId: String,
                               updater: (ChatMessage.FunctionInteractiveRequest) -> ChatMessage.FunctionInteractiveRequest) {
    // Takes the latest interactive request with this id and returns without change if there is
    // none.
    val lastResponse = messages.lastOrNull { (it as? ChatMessage.FunctionInteractiveRequest)?.id == requestId }
      as? ChatMessage.FunctionInteractiveRequest ?: return

    changeScope.remove(this, MessagesAttr, lastResponse)
    // The order stays that of the original request, so it keeps its place among the messages.
    val updated = updater(lastResponse).copy(order = lastResponse.order)
    changeScope.add(this, MessagesAttr, updated)
  }

  companion object : DurableEntityType<ChatStorageEntity>(
    klass = ChatStorageEntity::class,
    factory = ::ChatStorageEntity
  ) {
    /**
     * The UNIQUE index lets findFor resolve a storage directly from a session id.
     */
    private val SessionIdAttr = requiredValue("sessionId", String.serializer(), Indexing.UNIQUE)
    private val MessagesAttr = manyValues("messages", ChatMessage.serializer())

    /**
     * Creates the storage in the shared scope, linked to the session's id and given the durable
     * storage key derived from that id.
     */
    context(changeScope: ChangeScope) fun new(chatSession: ChatSessionEntity): ChatStorageEntity {
      return changeScope.shared {
        new {
          it.set(SessionIdAttr, chatSession.id)
          it.set(Durable.storageKeyAttr, storageKeyForSession(chatSession))
        }
      }
    }

    /**
     * Returns null when no storage was created for this session.
     */
    fun findFor(session: ChatSessionEntity): ChatStorageEntity? {
      return entity(SessionIdAttr, session.id)
    }

    fun findFor(sessionId: String): ChatStorageEntity? {
      return entity(SessionIdAttr, sessionId)
    }

    fun storageKeyForSession(session: ChatSessionEntity): StorageKey {
      return storageKeyForSessionId(session.id)
    }

    /**
     * new and lookups by session id must derive the same key, e.g. "ai-chat-42" for
     * session id "42".
     */
    fun storageKeyForSessionId(sessionId: String): StorageKey {
      return StorageKey("ai-chat-$sessionId")
    }
  }

}
