/*
 * Starts the AI chat backend from one coroutine launched at construction. That coroutine converts
 * legacy ChatRecordEntity records into sessions with storage, rewrites on-disk chat JSON files
 * once, registers this instance in ChatInternalStateEntity, and then starts independent workers
 * for renaming, replies, function calling, unloading, file cleanup and loading. The rename, reply
 * and function-calling workers run against whatever gateway ChatInternalStateEntity currently
 * holds as Loaded. The load and cleanup workers react to ChatLoadMarkerEntity and
 * ChatSessionEntity entities. Last, it follows the active enterprise and JetBrains accounts and
 * reruns the account worker on each change.
 */
package com.jetbrains.toolbox.ai.chat

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageText
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageTool
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMediaMessage
import ai.grazie.model.llm.chat.v5.LLMChatReasoningMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatToolMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionInfo
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.viewmodel.enterpriseChatWorker
import com.jetbrains.toolbox.ai.chat.viewmodel.jbAccountChatWorker
import com.jetbrains.toolbox.ai.chat.viewmodel.noOpChatWorker
import com.jetbrains.toolbox.common.LoadingState
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.ex.rhizome.withSafelySerializedStorage
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.licensing.LicenseInfoProvider

import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.rebase.shared
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.kernel.rete.Rete

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest as flowCollectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

/**
 * Migrates old chat data, registers itself in [ChatInternalStateEntity]
 * and starts the workers that handle the chat sessions.
 */
class ChatWorkerImpl(
  private val i18n: I18n,
  jbAiAuth: AuthManager<JBAIAccount, in JBAIToken>,
  private val jbAiProvider: JBAIAccountProvider,
  private val jbLicensing: LicenseInfoProvider,
  private val accountManager: AccountManager,
  enterpriseAuth: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
  internal val enterpriseOptionsProvider: EnterpriseToolOptionsProvider,
  private val clock: Clock,
  rhizomeRootPath: Path,
  val scope: CoroutineScope,
) {
  /**
   * Casting away the in-projection gives exact type arguments, which the account workers take;
   * generics are erased, so the cast itself cannot fail at runtime.
   */
  private val jbAiAuth = jbAiAuth as AuthManager<JBAIAccount, JBAIToken>
  private val enterpriseAuth = enterpriseAuth as AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>

  // Chat storage JSON files live in the ai-chats directory under the rhizome root
  private val chatStorageRootPath = rhizomeRootPath.resolve("ai-chats")

  init {
    // Everything in this block runs in order, so both migrations complete before this instance is
    // registered and before any worker starts.
    scope.launch {
      change {
        migrateOldRecords()
      }
      // Migrate any old chat storage files to the new format
      migrateAllChatStorages()

      // Registration happens only after both migrations have returned.
      change { ChatInternalStateEntity.setWorker(this@ChatWorkerImpl) }

      // Each worker gets its own child coroutine because each one suspends indefinitely; running
      // them inline would block the workers after it and the account collection below.
      scope.launch {
        chatRenameWorker()
      }
      scope.launch {
        chatReplyWorker()
      }
      scope.launch {
        chatFunctionCallingWorker()
      }
      scope.launch {
        chatUnloadWorker()
      }
      scope.launch {
        fileCleanupWorker()
      }
      scope.launch {
        chatLoadWorker()
      }

      // combine emits a new pair whenever either account flow changes, and flowCollectLatest
      // cancels the running worker call before starting the next one. For example, with a
      // JetBrains account active, logging into an enterprise account emits (enterprise, jb), and
      // the enterprise branch replaces the JetBrains worker.
      combine(enterpriseAccount(), jetBrainsAccount(), ::Pair).flowCollectLatest {
        worker(it.first, it.second)
      }
    }
  }

  /**
   * The query re-runs on database changes and passes on only a Loaded gateway state, dropping null
   * otherwise. collectLatest cancels the running block whenever that state changes, so each block
   * only ever works with the current client.
   */
  private suspend fun withActiveClient(block: suspend (AiClientGateway) -> Unit) {
    query {
      ChatInternalStateEntity.singleOrNull()?.gatewayState as? LoadingState.Loaded
    }.filterNotNullMaybe().collectLatest {
      ActiveClientAction(block)(it)
    }
  }

  internal suspend fun chatRenameWorker() {
    // The rename worker receives a 5-second period.
    val period = 5.toDuration(DurationUnit.SECONDS)
    withActiveClient { client ->
      ChatRenameWorker(period)(client)
    }
  }

  internal suspend fun chatReplyWorker() {
    withActiveClient { client ->
      ChatReplyWorker()(client)
    }
  }

  internal suspend fun chatFunctionCallingWorker() {
    withActiveClient { client ->
      runFunctionCallingWorker(client)
    }
  }

  internal suspend fun chatUnloadWorker() {
    // One minute, passed to the unload action as 60000 milliseconds.
    val delayBeforeUnloadingUnusedChat = 1.toDuration(DurationUnit.MINUTES)
    // Watch for any load markers without outstanding requests
    val deadOrIgnoredChatRequests = each(ChatLoadMarkerEntity)
      .filter { it.requestCount <= 0 }
      .map { it to it.requestCount }
    // Each marker with no outstanding requests gets its own coroutine, paired with the request
    // count it had when it matched, so the action can compare against that count later.
    deadOrIgnoredChatRequests.launchOnEach { (loadMarker, originalRequestCount) ->
      ChatUnloadWorkerAction(delayBeforeUnloadingUnusedChat.inWholeMilliseconds)(loadMarker to originalRequestCount)
    }
  }

  internal suspend fun fileCleanupWorker() {
    // Watch for sessions being deleted and delete their JSON storage files
    each(ChatSessionEntity).launchOnEach { session ->
      val sessionId = session.id // capture the ID so it's still there when the session is deleted from the db
      // The non-null assertion throws if this code runs outside a Rete context.
      val rete = currentCoroutineContext()[Rete]!!
      // The session id was captured beforehand because the entity is gone when this callback
      // fires; deleteIfExists does not fail when the file was never written.
      val handle = session.onDispose(rete) {
        Logger.info { "Session $sessionId was deleted, deleting its storage file" }
        val dbPath = chatStorageRootPath.resolve("$sessionId.json")
        Files.deleteIfExists(dbPath)
      }
      try {
        // The coroutine suspends here only to keep the dispose callback registered; the finally
        // block unregisters it so the callback does not outlive the coroutine.
        awaitCancellation()
      } finally {
        handle.dispose()
      }
    }
  }

  internal suspend fun chatLoadWorker() {
    each(ChatLoadMarkerEntity).launchOnEach { loadMarker ->
      val session = loadMarker.session
      val sessionId = session.id
      val dbPath = chatStorageRootPath.resolve("$sessionId.json")
      Logger.info { "Loading chat storage from $dbPath" }
      try {
        // The storage key is derived from the session, and the same key is used during migration
        // through storageKeyForSessionId.
        val key = ChatStorageEntity.storageKeyForSession(session)
        withSafelySerializedStorage(dbPath, key) {
          finishChatLoad(loadMarker, sessionId)
        }
      } finally {
        // NonCancellable lets the marker be dropped even when the load was cancelled; without it,
        // suspending in this finally block would throw immediately and leave the marker behind.
        withContext(NonCancellable) { dropLoadMarker(loadMarker, sessionId) }
      }
    }
  }

  internal suspend fun worker(enterprise: ToolboxEnterpriseAccount?, jb: JetBrainsAccount?) {
    // An enterprise account takes precedence when both accounts are present.
    when {
      enterprise == null && jb == null -> {
        noOpChatWorker(LoadingState.Unavailable(i18n.tr("Log in to start using it")))
      }
      enterprise != null -> {
        enterpriseChatWorker(enterprise, enterpriseAuth, enterpriseOptionsProvider)
      }
      else -> {
        // jb cannot be null here, because this branch is reached only when enterprise is null and
        // the first branch ruled out both being null.
        jbAccountChatWorker(jb!!, jbAiAuth, jbLicensing, jbAiProvider, clock)
      }
    }
  }

  private fun jetBrainsAccount(): StateFlow<JetBrainsAccount?> {
    return accountManager.jba.activeAccount
  }

  private fun enterpriseAccount(): StateFlow<ToolboxEnterpriseAccount?> {
    return accountManager.enterprise.activeAccount
  }

  context(_: ChangeScope)
  fun migrateOldRecords() {
    shared {
      // Migrate any old chat records to the new format
      val oldChatRecords = ChatRecordEntity.all()
      oldChatRecords.forEach { oldRecord ->
        Logger.info { "Migrating chat record ${oldRecord.title} (${oldRecord.eid})" }
        // The new session keeps the old record's model, state and access, creation and update
        // times.
        val session = ChatSessionEntity.new(oldRecord.llm, oldRecord.state, oldRecord.accessed, created = oldRecord.created, updated = oldRecord.updated)
        val storage = ChatStorageEntity.new(session)
        session.createLoadMarker()
        session.setTitle(oldRecord.title)
        oldRecord.chat.messages.forEach { message ->
          when (message) {
            is LLMChatAssistantMessageText -> storage.appendRawMessage {
              ChatMessage.AssistantCompleted(it, message.content)
            }
            is LLMChatAssistantMessage -> {
              message.content?.let { content ->
                storage.appendRawMessage {
                  ChatMessage.AssistantCompleted(it, content)
                }
              }
              message.functionCall?.let { functionCall ->
                storage.appendRawMessage {
                  ChatMessage.FunctionCall(it, functionCall.functionName, functionCall.content, FunctionInfo(functionCall.functionName))
                }
              }
            }
            is LLMChatAssistantMessageTool -> {
              storage.appendRawMessage {
                // Tool-style messages keep their message id as externalId so a call can be matched
                // to its response; function-style messages carry no id.
                ChatMessage.FunctionCall(it, message.toolName, message.content, FunctionInfo(message.toolName), externalId = message.id)
              }
            }
            is LLMChatFunctionMessage -> {
              storage.appendRawMessage {
                ChatMessage.FunctionResponse(it, message.functionName, FunctionResponseEvent.TextResponseEvent(message.content))
              }
            }
            is LLMChatSystemMessage -> {
              storage.appendRawMessage {
                ChatMessage.System(it, message.content)
              }
            }
            is LLMChatToolMessage -> {
              storage.appendRawMessage {
                ChatMessage.FunctionResponse(it, message.toolName, FunctionResponseEvent.TextResponseEvent(message.content), externalId = message.id)
              }
            }
            is LLMChatUserMessage -> {
              storage.appendRawMessage {
                ChatMessage.User(it, message.content)
              }
            }
            is LLMChatReasoningMessage -> Unit
            is LLMChatMediaMessage -> Unit
          }
        }
        Logger.info { "Migrated chat record to ${session.id}" }
        // The old record is deleted in the same change that created its replacement, so a rerun
        // cannot migrate it twice.
        delete(oldRecord)
      }
    }
  }

  /**
   * This function migrates all existing chat storage files to the new format,
   * unless the migration has already been marked as done.
   */
  suspend fun migrateAllChatStorages() {
    // Load the ChatMigrationEntity to check if migration was already done
    val migration = change { with(ChatMigrationEntity) { ensureChatMigration() } }

    if (migration.done) {
      Logger.debug { "Chat storage migration already completed, skipping" }
      return
    }

    // A missing directory returns without marking the migration done, so the check repeats on the
    // next start.
    if (!chatStorageRootPath.exists()) {
      return
    }

    var failed = false
    // Only .json files are processed, and the file name minus its extension is treated as the
    // session id; for example, abc.json yields abc.
    for (chatFile in chatStorageRootPath.listDirectoryEntries().filter { it.name.endsWith(".json") }) {
      val sessionId = chatFile.nameWithoutExtension

      try {
        Logger.info { "Starting message format migration for chat session: $sessionId" }
        val key = ChatStorageEntity.storageKeyForSessionId(sessionId)
        withSafelySerializedStorage(chatFile, key, 0) {
          ChatStorageMigration(sessionId)()
        }
      } catch (e: Exception) {
        Logger.error(e) { "Failed to migrate chat session: $sessionId" }
        failed = true
      }
    }
    // If any file failed, the done flag stays unset, so the next start runs the migration again
    // over every file, including those that succeeded.
    if (failed) {
      return
    }

    // Mark migration as completed
    change {
      // The done flag is set only after every file has migrated without an exception.
      with(ChatMigrationEntity) { markMigrationDone() }
      Logger.info { "Chat storage migration finished and marked as done" }
    }
  }
}
