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
   * Storage whose session is gone is deleted by the mutators below instead of being updated.
   */
  val session: ChatSessionEntity?
    get() = ChatSessionEntity.findById(getRequired(SessionIdAttr))

  val messages: List<ChatMessage>
    get() {
      // Ordering comes from each message's order field, not insertion order. New messages take the
      // current count as their order, so orders run 0, 1, 2… while messages are only appended.
      return getMany(MessagesAttr).sortedWith { a, b -> a.order.compareTo(b.order) }
    }

  fun appendUserMessage(changeScope: ChangeScope, text: String) {
    session?.run {
      // The pending assistant text is finalized before the user message is added, so it keeps its
      // earlier order and is no longer in progress.
      if (state == ChatState.Processing) {
        assistantProgressDone(changeScope)
      }
      add(changeScope, this@ChatStorageEntity, MessagesAttr,
          ChatMessage.User(this@ChatStorageEntity.getMany(MessagesAttr).size, text))

      startProcessing(changeScope)
      interaction(changeScope, start = true, end = true)
    } ?: run {
      // A storage without a session is removed rather than left orphaned.
      delete(changeScope, this@ChatStorageEntity)
    }
  }

  fun stop(changeScope: ChangeScope) {
    session?.run {
      assistantProgressDone(changeScope)
      goIdle(changeScope)
      interaction(changeScope, start = true, end = true)
    } ?: run {
      delete(changeScope, this@ChatStorageEntity)
    }
  }

  /**
   * The builder receives the next order value, e.g. 3 when three messages exist.
   */
  fun appendRawMessage(changeScope: ChangeScope, builder: (newMessageId: Int) -> ChatMessage) {
    val newSize = getMany(MessagesAttr).size
    add(changeScope, this, MessagesAttr, builder(newSize))
  }

  fun updateAssistantInProgressResponse(changeScope: ChangeScope, newText: String, speed: TextGenerationSpeed) {
    // Only a trailing in-progress message is replaced. With three messages and the last in
    // progress at order 2, the size after removal is 2, so the replacement keeps order 2.
    messages.lastOrNull()?.let { last ->
      if (last is ChatMessage.AssistantInProgress) {
        remove(changeScope, this, MessagesAttr, last)
      }
    }
    add(changeScope, this, MessagesAttr, ChatMessage.AssistantInProgress(
      order = getMany(MessagesAttr).size,
      text = newText,
      speed = speed))
    session?.interaction(changeScope, end = true)
  }

  fun updateAssistantInProgressFunctionCall(changeScope: ChangeScope, content: String, name: String?) {
    // A non-null name starts a new function call. A null name means a streamed continuation chunk
    // for the last function call.
    if (name != null) {
      val fcInfo = LlmFunctionEntity.findForId(name)?.let { entity ->
        FunctionInfo(
          name = entity.info.name,
          toolName = entity.info.tool.name
        )
      } ?: FunctionInfo(name = name)

      val functionCallMessage = ChatMessage.FunctionCall(
        order = getMany(MessagesAttr).size,
        functionId = name,
        text = content,
        functionInfo = fcInfo
      )
      add(changeScope, this, MessagesAttr, functionCallMessage)
    }
    else {
      val lastMessage = messages.lastOrNull() as? ChatMessage.FunctionCall
      if (lastMessage == null) {
        Logger.warn { "Can't update assistant tool call, no tool call in the chat" }
        return
      }
      remove(changeScope, this, MessagesAttr, lastMessage)
      // The copy keeps the original order, so the call stays in its slot while its text grows.
      val updatedFunctionCall = lastMessage.copy(text = lastMessage.text + content)
      add(changeScope, this, MessagesAttr, updatedFunctionCall)
    }
    session?.interaction(changeScope, end = true)
  }

  fun assistantProgressDone(changeScope: ChangeScope) {
    // The getter returns a freshly sorted list, so removing and adding during this loop does not
    // disturb the iteration. Each completed message keeps the order of the one it replaces.
    messages.forEach { message ->
      if (message is ChatMessage.AssistantInProgress) {
        remove(changeScope, this, MessagesAttr, message)
        add(changeScope, this, MessagesAttr, ChatMessage.AssistantCompleted(order = message.order, text = message.text))
      }
    }
    session?.interaction(changeScope, end = true)
  }

  /**
   * If the last message in the chat, excluding the Interactive requests, is from the same function as specified in functionId,
   * update it by calling the updater function and putting the updated message back.
   * If it isn't from the same function, create a new message using the specified builder
   */
  fun updateLastResponseOrCreateNew(changeScope: ChangeScope,
                                    functionId: String,
                                    updater: (ChatMessage.FunctionResponse) -> ChatMessage.FunctionResponse,
                                    builder: (newMessageId: Int) -> ChatMessage.FunctionResponse
  ) {
    // Trailing interactive requests are skipped, so a response can be updated even after such a
    // request was appended.
    val lastResponse = messages.dropLastWhile { it is ChatMessage.FunctionInteractiveRequest }.lastOrNull().run {
      when (this) {
        null -> null
        is ChatMessage.FunctionResponse -> this.takeIf { it.functionId == functionId }
        else -> null
      }
    }
    if (lastResponse != null) {
      // The updater decides the order of the updated response. It should return the same order to
      // stay in place.
      remove(changeScope, this, MessagesAttr, lastResponse)
      add(changeScope, this, MessagesAttr, updater(lastResponse))
    }
    else {
      val newMessageId = getMany(MessagesAttr).size
      add(changeScope, this, MessagesAttr, builder(newMessageId))
    }
    session?.interaction(changeScope, end = true)
  }

  /**
   * Messages are stored with their own order values and are not renumbered.
   */
  fun replaceMessages(changeScope: ChangeScope, newMessages: List<ChatMessage>) {
    for (stored in messages) {
      remove(changeScope, this, MessagesAttr, stored)
    }
    for (message in newMessages) {
      add(changeScope, this, MessagesAttr, message)
    }
  }

  fun updateInteractiveRequest(changeScope: ChangeScope,
                               requestId: String,
                               updater: (ChatMessage.FunctionInteractiveRequest) -> ChatMessage.FunctionInteractiveRequest) {
    val lastResponse = messages.lastOrNull { (it as? ChatMessage.FunctionInteractiveRequest)?.id == requestId }
      as? ChatMessage.FunctionInteractiveRequest ?: return

    remove(changeScope, this, MessagesAttr, lastResponse)
    // The order becomes the number of messages left after removal, e.g. 4 when 5 messages were
    // stored.
    val updated = updater(lastResponse).copy(order = getMany(MessagesAttr).size)
    add(changeScope, this, MessagesAttr, updated)
  }

  companion object : DurableEntityType<ChatStorageEntity>(
    klass = ChatStorageEntity::class,
    factory = ::ChatStorageEntity
  ) {
    /**
     * A unique index allows at most one storage per session, which findFor relies on.
     */
    private val SessionIdAttr = requiredValue("sessionId", String.serializer(), Indexing.UNIQUE)
    private val MessagesAttr = manyValues("messages", ChatMessage.serializer())

    fun newForSession(changeScope: ChangeScope, session: ChatSessionEntity): ChatStorageEntity {
      return shared(changeScope) {
        new {
          it.set(SessionIdAttr, session.id)
          it.set(Durable.storageKeyAttr, storageKeyForSession(session))
        }
      }
    }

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
     * newForSession and lookups by session id must derive the same key, e.g. "ai-chat-42" for
     * session id "42".
     */
    fun storageKeyForSessionId(sessionId: String): StorageKey {
      return StorageKey("ai-chat-$sessionId")
    }
  }

}
