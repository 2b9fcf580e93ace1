/*
 * Keeps every provider's accounts in one shared list, saves that list to a JSON file when a path
 * is given, and passes URIs to the provider that can handle them. At startup it loads the file and
 * gives the accounts to all providers. Only after that does it begin watching the combined list
 * and rewriting the file on each change. A mutex makes loading and storing take turns on the file.
 * Providers' auth events are merged into one stream.
 */
package com.jetbrains.toolbox.accounts

import java.io.FileNotFoundException
import java.net.URI
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okio.Path
import okio.FileSystem
import org.tinylog.kotlin.Logger

class AccountManagerImpl(
    accountsPath: Path?,
    providers: List<AccountProvider<out Account>>,
    coroutineScope: CoroutineScope,
    private val fileSystem: FileSystem,
) : AccountManager {

    /**
     * The cast widens the element type so that calls such as tryLoadAccounts can take the full
     * List<Account>.
     */
    override val providers: List<AccountProvider<Account>> = providers as List<AccountProvider<Account>>

    /**
     * Lenient parsing plus ignoreUnknownKeys lets entries with extra fields still decode;
     * encodeDefaults writes default-valued fields too.
     */
    private val accountJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Any provider's emission rebuilds the whole list from every provider's current value, not
     * just the emitting one. Eager sharing starts at once with an empty list.
     */
    val accounts: StateFlow<List<Account>> = channelFlow<List<Account>> {
        providers.forEach { provider ->
            launch {
                provider.accounts.collectLatest {
                    send(this@AccountManagerImpl.providers.flatMap { p -> p.accounts.value })
                }
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * No replay, so subscribers miss events emitted before they subscribe.
     */
    override val authEvent: SharedFlow<AuthEvent> =
        providers.map { it.authEvent }.merge().shareIn(coroutineScope, SharingStarted.Eagerly, 0)

    private val accountFileMutex = Mutex()

    init {
        if (accountsPath == null) {
            Logger.debug("Accounts file is not specified, accounts will not be persisted.")
        } else {
            // Loading runs before collection starts, so the accounts read from the file reach the
            // providers before any write can replace the file.
            coroutineScope.launch {
                loadAccounts(accountsPath)

                // Short pause before account changes start being persisted.
                delay(10.milliseconds)
                // collectLatest cancels a store still in progress when a newer list arrives.
                accounts.collectLatest { storeAccounts(it, accountsPath) }
            }
        }
    }

    /**
     * Every failure yields an empty list. A bad element is dropped alone: with three entries and
     * one undecodable, two accounts load.
     */
    private fun loadAccountsJson(accountsPath: Path): List<Account> = try {
        Logger.info("Loading accounts from $accountsPath")

        val jsonFileContent = fileSystem.read(accountsPath) { readUtf8() }
        if (jsonFileContent.isEmpty()) {
            Logger.info("File $accountsPath is empty")
            emptyList()
        } else {
            val jsonElements = accountJson.parseToJsonElement(jsonFileContent)
                .jsonObject["accounts"]?.jsonArray

            // A missing "accounts" key gives null and is logged. A non-array value throws and is
            // caught below.
            if (jsonElements != null) {
                jsonElements.mapNotNull { el ->
                    try {
                        accountJson.decodeFromJsonElement(Account.serializer(), el)
                    } catch (serializationError: SerializationException) {
                        Logger.warn("Could not deserialize account: $el, failed with error: ${serializationError.message}")
                        null
                    }
                }
            } else {
                Logger.warn("File $accountsPath couldn't be parsed: $jsonFileContent")

                emptyList()
            }
        }
    } catch (e: FileNotFoundException) {
        Logger.warn("File $accountsPath does not exist")
        emptyList()
    } catch (t: Throwable) {
        Logger.warn(t, "Failed to load user accounts")
        emptyList()
    }

    private suspend fun loadAccounts(accountsPath: Path) {
        accountFileMutex.withLock {
            val accounts = loadAccountsJson(accountsPath)
            // Each provider receives the full list.
            providers.forEach { it.tryLoadAccounts(accounts) }
            Logger.info("Loaded accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")
        }
    }

    private suspend fun storeAccounts(accounts: List<Account>, accountsPath: Path) {
        try {
            accountFileMutex.withLock {
                // An empty list only skips writing when no file exists. An existing file is
                // rewritten with an empty accounts array.
                if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
                    Logger.info("No accounts exists and accounts file is empty")
                    return
                }

                Logger.info("Storing accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")

                val encodeToString = accountJson.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))
                // Checks for cancellation after encoding and before writing, so a list already
                // superseded by collectLatest is not written.
                currentCoroutineContext().ensureActive()
                fileSystem.write(accountsPath) { writeUtf8(encodeToString) }
            }
        } catch (t: Throwable) {
            // Failures are logged and not rethrown, so the collection in init keeps running.
            Logger.warn(t, "Failed to store user accounts")
        }
    }

    override suspend fun canHandle(uri: URI): Boolean {
        return providers.any { it.canHandle(uri) }
    }

    override suspend fun handle(uri: URI) {
        // The first matching provider in list order wins. With no match, nothing is handled.
        providers.firstOrNull { it.canHandle(uri) }.apply {
            if (this != null) {
                Logger.debug("Using $displayName for $uri")
            } else {
                Logger.debug("No handlers found for $uri")
            }
        }?.handle(uri)
    }
}
