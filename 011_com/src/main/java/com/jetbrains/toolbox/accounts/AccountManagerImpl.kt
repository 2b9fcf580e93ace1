/*
 * Keeps a set of account providers in sync with a JSON accounts file on disk. At startup a
 * coroutine loads the file under a mutex and hands the parsed accounts to every provider. After
 * that, it collects the combined account list of all providers and writes it back whenever it
 * changes. The providers' auth events are merged into one hot flow, and each URI is routed to the
 * first provider that claims it.
 */
package com.jetbrains.toolbox.accounts

import java.io.FileNotFoundException
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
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
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class AccountManagerImpl(
  private val accountsPath: Path,
  providers: List<AccountProvider<out Account>>,
  coroutineScope: CoroutineScope,
  private val fileSystem: FileSystem,
) : AccountManager {

  /**
   * The cast works because generic types are erased at runtime, so the out-projected list is
   * exposed as if every provider accepted any Account.
   */
  @Suppress("UNCHECKED_CAST")
  override val providers: List<AccountProvider<Account>> = providers as List<AccountProvider<Account>>

  /**
   * Unknown keys and lenient syntax are tolerated so the file can hold fields no serializer knows,
   * and encodeDefaults writes properties even when they equal their defaults.
   */
  private val accountJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
    encodeDefaults = true
  }

  /**
   * Mutex needed to protect any read/write operations to the accounts file.
   */
  private val accountFileMutex = Mutex()

  /**
   * Each provider gets its own collector, and any change rebuilds the full flattened list from
   * every provider's current value. Collection starts eagerly with an empty list.
   */
  val accounts: StateFlow<List<Account>> = channelFlow<List<Account>> {
    providers.forEach { provider ->
      launch {
        // Any change of one provider re-emits the accounts of all providers
        provider.accounts.collectLatest { _ ->
          send(this@AccountManagerImpl.providers.flatMap { it.accounts.value })
        }
      }
    }
  }.stateIn(coroutineScope, initialValue = emptyList(), started = SharingStarted.Eagerly)

  /**
   * A replay of 0 means events emitted while nobody is subscribed are lost.
   */
  override val authEvent: SharedFlow<AuthEvent> = with(coroutineScope) {
    this@AccountManagerImpl.providers.map { it.authEvent }
      .merge()
      .shareIn(this, SharingStarted.Eagerly, 0)
  }

  init {
    coroutineScope.launch {
      loadAccounts()
      delay(10.toDuration(DurationUnit.MILLISECONDS))
      // collectLatest cancels a store still in progress when a newer list arrives, so only the
      // newest list is meant to reach the file.
      accounts.collectLatest(::storeAccounts)
    }
  }

  /**
   * A missing or empty file, a missing "accounts" array, or any other failure all yield an empty
   * list. A single malformed entry is logged and dropped while the rest still load.
   */
  private fun loadAccountsJson(): List<Account> = try {
    val json = fileSystem.source(accountsPath).buffer().use { it.readUtf8() }
    if (json.isEmpty()) {
      emptyList()
    } else {
      val jsonElement = accountJson.parseToJsonElement(json).jsonObject
      val jsonAccounts = jsonElement["accounts"]?.jsonArray
      if (jsonAccounts == null) {
        emptyList()
      } else {
        jsonAccounts.mapNotNull {
          try {
            accountJson.decodeFromJsonElement(Account.serializer(), it)
          } catch (ex: SerializationException) {
            Logger.warn("Could not deserialize account: $it, failed with error: ${ex.message}")
            null
          }
        }
      }
    }
  } catch (ex: FileNotFoundException) {
    emptyList()
  } catch (t: Throwable) {
    Logger.warn(t, "Failed to load user accounts")
    emptyList()
  }

  private suspend fun loadAccounts() {
    accountFileMutex.withLock {
      // Reading under the mutex keeps the load from interleaving with a store of the same file.
      val accountsList = loadAccountsJson()
      providers.forEach {
        it.tryLoadAccounts(accountsList)
      }

      Logger.info("Loaded accounts: ${accountsList.joinToString { "[${it::class.simpleName}] ${it.id}" }}")
    }
  }

  private suspend fun storeAccounts(accounts: List<Account>) {
    try {
      accountFileMutex.withLock {
        // This avoids creating a file only to hold an empty list. Once the file exists, an empty
        // list is still written, so removed accounts get cleared.
        if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
          Logger.info("No accounts exists and accounts file is empty")
          return
        }

        Logger.info("Storing accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")
        val json = accountJson.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))

        // If a newer list cancelled this store during encoding, this throws before the stale JSON
        // can overwrite the file.
        coroutineContext.ensureActive()

        fileSystem.sink(file = accountsPath, mustCreate = false).buffer().use {
          it.writeUtf8(json)
        }
      }
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to store user accounts")
    }
  }

  override fun canHandle(uri: URI) = providers.any { it.canHandle(uri) }

  /**
   * Providers are tried in list order and only the first match handles the URI. With no match, the
   * call just logs.
   */
  override suspend fun handle(uri: URI) {
    val possibleHandler = providers.firstOrNull { it.canHandle(uri) }
    if (possibleHandler != null) {
      Logger.debug("Using ${possibleHandler.displayName} for $uri")
    } else {
      Logger.debug("No handlers found for $uri")
    }
    possibleHandler?.handle(uri)
  }
}
