/*
 * Starts the AI chat subsystem and keeps it running for the lifetime of the given scope. On start
 * it converts legacy ChatRecordEntity records into sessions with per-session storage, rewrites the
 * per-session JSON files under the ai-chats directory into the latest message format, and
 * registers itself in ChatInternalStateEntity. It then launches background workers. Those that
 * need the AI client wait for a loaded gateway state in ChatInternalStateEntity. The load and
 * unload workers react to ChatLoadMarkerEntity, and file cleanup reacts to ChatSessionEntity
 * disposal. Finally it picks an account-specific chat worker from the active enterprise and
 * JetBrains accounts, and switches it whenever either account changes.
 */
package com.jetbrains.toolbox.ai.chat

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageText
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageTool
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatToolMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.dbJson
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
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.licensing.LicenseInfoProvider

import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.shared
import fleet.kernel.withStorage
import fleet.kernel.rete.Rete
import fleet.kernel.rete.each
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.filter
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.launchOnEach

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import okio.Path
import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Constructed with its collaborators; all startup work happens asynchronously in the init block on
 * the supplied scope.
 */
@Suppress("OPT_IN_USAGE")
class ChatWorkerImpl(
  private val i18n: I18n,
  jbAiAuth: AuthManager<JBAIAccount, in JBAIToken>,
  private val jbAiProvider: JBAIAccountProvider,
  private val jbLicensing: LicenseInfoProvider,
  private val accountManager: AccountManager,
  enterpriseAuth: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
  internal val enterpriseOptionsProvider: EnterpriseToolOptionsProvider,
  internal val filesystem: FileSystem,
  private val clock: Clock,
  rhizomeRootPath: Path,
  val scope: CoroutineScope,
) {

    /**
     * The parameter has an `in`-projected token type. The cast drops the projection so the field
     * has the plain invariant type that worker() passes on. The cast is unchecked, so generic
     * erasure means nothing is verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private val jbAiAuth = jbAiAuth as AuthManager<JBAIAccount, JBAIToken>
    /**
     * Same projection-dropping cast as above, for the enterprise auth manager.
     */
    @Suppress("UNCHECKED_CAST")
    private val enterpriseAuth = enterpriseAuth as AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>

    // Root directory where ChatStorage instances store per-chat state files
    internal val chatStorageRootPath: Path = rhizomeRootPath.resolve("ai-chats")

    /**
     * Order matters here: both migrations finish before setWorker runs and before any worker is
     * launched. This means the workers first see converted sessions and migrated files, not legacy
     * records.
     */
    init {
        // This coroutine does not finish on its own. It ends by collecting the account flow, which
        // keeps it suspended while the scope is active.
        scope.launch {
            change {
                migrateOldRecords(this@change)
            }
            // Runs after the legacy-record change, so files for sessions created there already
            // exist on disk only if they were saved earlier; otherwise the directory listing
            // simply does not include them.
            migrateAllChatStorages()

            change {
                ChatInternalStateEntity.setWorker(this@ChatWorkerImpl)
            }
            // Workers run in the worker's own scope, not as children of this coroutine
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
            // Each account flow contributes one side of the pair, so a change to either account
            // produces a new pair.
            val flow = combineStates(enterpriseAccount(), jetBrainsAccount()) { a, b -> a to b }
            // collectLatest cancels the running worker before starting one for the new account
            // pair, so at most one account worker is active at a time.
            flow.collectLatest { (enterprise, jb) -> worker(enterprise, jb) }
        }
    }
    
    /**
     * The query maps the shared gateway state to itself when it is Loaded and to null otherwise,
     * and nulls are dropped. Each time a new Loaded state appears, collectLatest cancels the
     * previous block and runs it again with the new gateway. As a result, every caller always
     * works against the current client.
     */
    private suspend fun withActiveClient(block: suspend (AiClientGateway) -> Unit) {
        val filtered = query {
            val source = ChatInternalStateEntity.singleOrNull()?.gatewayState
            val mapped = if (source is LoadingState.Loaded) source else null
            mapped
        }.filterNotNullMaybe()
        filtered.collectLatest { block(it.gateway) }
    }

    // Worker generates title for the chat
    internal suspend fun chatRenameWorker() {
        // Restarted with a fresh gateway whenever the gateway state becomes Loaded again.
        withActiveClient { renameChats(5.seconds, it) }
    }

    // Worker replies to the chat
    internal suspend fun chatReplyWorker() {
        withActiveClient { replyChats(it) }
    }

    // Worker that calls functions in the reply
    internal suspend fun chatFunctionCallingWorker() {
        withActiveClient { callFunctions(it) }
    }

    // Worker that unloads chat from memory
    internal suspend fun chatUnloadWorker() {
        val delayBeforeUnloadingUnusedChat = 1.minutes
        // Only markers whose request count is zero or negative reach unloadChat. Each one gets the
        // one-minute delay, so a chat is unloaded only after it has gone unused.
        ChatLoadMarkerEntity.each()
            .filter { it.requestCount <= 0 }
            .map { it to it.requestCount }
            .launchOnEach {
                unloadChat(it, delayBeforeUnloadingUnusedChat)
            }
    }

    // Worker that cleans up the file for deleted sessions
    internal suspend fun fileCleanupWorker() {
        // One coroutine per live session. It only registers a dispose callback and then waits, so
        // the session file is deleted when the session entity goes away.
        ChatSessionEntity.each().launchOnEach { chatSession ->
            val sessionId = chatSession.id
            // Fails with NullPointerException if the context carries no Rete; launchOnEach is
            // expected to supply it.
            val rete = currentCoroutineContext()[Rete]!!
            val handle = chatSession.onDispose(rete) {
                Logger.info { "Session $sessionId was deleted, deleting its storage file" }
                // Must match the file name chatLoadWorker uses, or deleted sessions would leave
                // their files behind.
                val chatFileName = "$sessionId.json"
                val dbPath = chatStorageRootPath.resolve(chatFileName)
                filesystem.delete(dbPath)
            }
            try {
                // Keeps the coroutine alive so the dispose callback stays registered. The finally
                // block unregisters it when this session's coroutine is cancelled.
                awaitCancellation()
            } finally {
                handle.dispose()
            }
        }
    }

    // Worker that creates a ChatStorage instance for opened chats
    internal suspend fun chatLoadWorker() {
        // One coroutine per load marker. withStorage binds the session's storage key to a file
        // named after the session id. It loads through loadChatStorage, saves through
        // saveChatStorage, and calls cleanupChatLoad as its cleanup.
        ChatLoadMarkerEntity.each().launchOnEach { chatLoadEntity ->
            val chatSession = chatLoadEntity.session
            val sessionId = chatSession.id
            val chatFileName = "$sessionId.json"
            val dbPath = chatStorageRootPath.resolve(chatFileName)
            Logger.info { "Loading chat storage from $dbPath" }
            try {
                withStorage(
                    key = ChatStorageEntity.storageKeyForSession(chatSession),
                    autoPersistEach = 1000L,
                    storageLoad = { loadChatStorage(dbPath) },
                    storageSave = { saveChatStorage(chatFileName, dbPath) },
                    cleanup = { cleanupChatLoad(chatLoadEntity, sessionId) }
                )
            } catch (e: Throwable) {
                // NonCancellable lets the cleanup suspend and finish even when the failure is a
                // cancellation. The original throwable is rethrown afterwards, so callers still
                // see it.
                withContext(NonCancellable) {
                    cleanupChatLoad(chatLoadEntity, sessionId)
                }
                throw e
            }
            // Also runs after a normal return, under NonCancellable, so a cancellation arriving
            // here cannot skip it.
            withContext(NonCancellable) {
                cleanupChatLoad(chatLoadEntity, sessionId)
            }
        }
    }

    /**
     * Enterprise wins over JetBrains: with both accounts present the enterprise branch matches
     * first. With neither present, a no-op worker reports an Unavailable state carrying the login
     * prompt.
     */
    internal suspend fun worker(enterprise: ToolboxEnterpriseAccount?, jb: JetBrainsAccount?) {
        when {
            enterprise == null && jb == null -> noOpChatWorker(LoadingState.Unavailable(i18n.tr("Log in to start using it")))
            enterprise != null -> enterpriseChatWorker(enterprise, enterpriseAuth, enterpriseOptionsProvider)
            jb != null -> jbAccountChatWorker(jb, jbAiAuth, jbLicensing, jbAiProvider, clock)
        }
    }

    private fun jetBrainsAccount() = accountManager.jba.activeAccount
    private fun enterpriseAccount() = accountManager.enterprise.activeAccount

    /**
     * Must be called inside a change. For each legacy record it creates a session with the
     * record's prompt, state and timestamps, plus a storage, a load marker and the title. It then
     * replays the stored messages as ChatMessage entries in their original order.
     */
    fun migrateOldRecords(scope: ChangeScope) {
        with(scope) {
            shared {
                val records = ChatRecordEntity.all()
                for (record in records) {
                    Logger.info { "Migrating chat record ${record.title} (${record.eid})" }
                    val session = ChatSessionEntity.new(
                        systemPrompt = record.llm,
                        state = record.state,
                        accessedMillisUtc = record.accessed,
                        createdMillisUtc = record.created,
                        updatedMillisUtc = record.updated,
                    )
                    val storage = ChatStorageEntity.new(chatSession = session)
                    session.createLoadMarker()
                    session.setTitle(record.title)
                    for (message in record.chat.messages) {
                        // Branches are tested top to bottom, so a message matching
                        // LLMChatAssistantMessageText never reaches the general assistant branch
                        // below.
                        when (message) {
                            is LLMChatAssistantMessageText -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.AssistantCompleted(id, message.content)
                                }
                            }
                            is LLMChatAssistantMessage -> {
                                // An assistant message may carry text, a function call, both or
                                // neither. Each present part becomes its own entry, with text
                                // first. A message with neither adds nothing.
                                message.content?.let { content ->
                                    storage.appendRawMessage { id ->
                                        ChatMessage.AssistantCompleted(id, content)
                                    }
                                }
                                message.functionCall?.let { fn ->
                                    storage.appendRawMessage { id ->
                                        ChatMessage.FunctionCall(
                                            id = id,
                                            fullText = fn.functionName,
                                            callContent = fn.content,
                                            target = FunctionInfo(fn.functionName),
                                        )
                                    }
                                }
                            }
                            is LLMChatAssistantMessageTool -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.ToolCall(
                                        id = id,
                                        fullText = message.content,
                                        callId = message.id,
                                        target = message.toolName
                                    )
                                }
                            }
                            is LLMChatFunctionMessage -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.FunctionResponse(
                                        id = id,
                                        fullText = message.functionName,
                                        event = FunctionResponseEvent.TextResponseEvent(message.content),
                                    )
                                }
                            }
                            is LLMChatSystemMessage -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.System(id, message.content)
                                }
                            }
                            is LLMChatToolMessage -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.ToolResponse(
                                        id = id,
                                        fullText = message.content,
                                        callId = message.id,
                                        target = message.toolName
                                    )
                                }
                            }
                            is LLMChatUserMessage -> {
                                storage.appendRawMessage { id ->
                                    ChatMessage.User(id, message.content)
                                }
                            }
                        }
                    }
                    Logger.info { "Migrated chat record to ${session.id}" }
                    // Removing the record stops the next startup from migrating it again, because
                    // ChatRecordEntity.all() will no longer return it.
                    delete(record)
                }
            }
        }
    }

    /**
     * Migrates all existing chat storage files to apply message format migrations.
     * Runs until the migration is marked as done, so that all existing
     * chats have been migrated to the latest message format.
     */
    suspend fun migrateAllChatStorages() {
        // Returns the single migration entity, creating it if needed; its done flag decides
        // whether the file pass runs.
        val migration = change {
            ChatMigrationEntity.ensureChatMigration(this)
        }
        if (migration.done) {
            Logger.debug { "Chat storage migration already completed, skipping" }
            return
        }

        // With no directory the method returns without marking the migration done, so this check
        // repeats on the next start.
        if (!filesystem.exists(chatStorageRootPath)) {
            return
        }
        // Only .json files are considered. The file name without extension is used as the session
        // id, matching the sessionId.json naming used by the workers.
        val chatFiles = filesystem.list(chatStorageRootPath)
            .filter { it.name.endsWith(".json") }

        var failed = false
        for (chatFile in chatFiles) {
            val sessionId = chatFile.nameWithoutExtension
            try {
                Logger.info { "Starting message format migration for chat session: $sessionId" }
                // Each file is loaded into a storage keyed by its session id and saved back to the
                // same path. migrateChatStorageMessages runs as the storage cleanup.
                withStorage(
                    key = ChatStorageEntity.storageKeyForSessionId(sessionId),
                    autoPersistEach = 0,
                    storageLoad = {
                        filesystem.read(chatFile) {
                            dbJson.decodeFromStream<DurableSnapshotWithPartitions>(inputStream())
                        }
                    },
                    storageSave = { snapshot ->
                        filesystem.write(chatFile) {
                            dbJson.encodeToStream(snapshot, outputStream())
                        }
                    },
                    cleanup = { migrateChatStorageMessages(sessionId) }
                )
            } catch (e: Exception) {
                Logger.error(e) { "Failed to migrate chat session: $sessionId" }
                // A failure does not stop the loop; the remaining files are still processed.
                failed = true
            }
        }
        // Any failure leaves the migration unmarked, so every file, including ones that already
        // succeeded, is processed again on the next start.
        if (failed) {
            return
        }
        // Reached only when every listed file migrated without an exception.
        change {
            ChatMigrationEntity.markMigrationDone(this)
            Logger.info { "Chat storage migration finished and marked as done" }
        }
    }

}
