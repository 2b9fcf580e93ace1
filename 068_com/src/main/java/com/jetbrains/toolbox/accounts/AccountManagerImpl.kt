/*
 * Keeps the accounts of several providers in one place by merging their account lists into one
 * state flow and their auth events into one shared flow. The merged list is saved to a JSON file.
 * On start it reads that file and hands the stored accounts to each provider, rewrites tokens on
 * Windows and reports user states. From then on it rewrites the file whenever the merged list
 * changes, with a mutex guarding every read and write. Incoming URIs go to the first provider that
 * accepts them.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class AccountManagerImpl(
    private val accountsFile: File,
    @Deprecated("Temporary solution")
    private val windowsKeychainFixer: WindowsKeychainFixer,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    providers: List<AccountProvider<out Account, out SecureAccountToken>>,
    val statisticsManager: StatisticsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : AccountManager {

  companion object {
    private val messageKeys = intArrayOf(123, 122, 116, 5, 44, 44, 11)

    // Message table, stored as length-prefixed encoded chunks
    private val messages: List<String> =
        decodeTable("", 45, 10, 0x0b, messageKeys) + decodeTable("", 9, 101, 0x0b, messageKeys)

    /**
     * Takes the second entry of a separately keyed table; it is placed between class name and id
     * in the store log.
     */
    private val accountIdSeparator: String =
        decodeTable("", 2, 61, 0x65, intArrayOf(34, 114, 33, 75, 75, 102, 101))[1]

    /**
     * Used only for writing; encodeDefaults puts fields left at their default values into the
     * file, while reading goes through jsonx.
     */
    private val accountJson = Json {
      ignoreUnknownKeys = true
      isLenient = true
      encodeDefaults = true
    }

    // Each entry is preceded by a char holding its length; the first length is given separately
    private fun decodeTable(data: String, firstLength: Int, key: Int, mask: Int, keys: IntArray): List<String> {
      val result = ArrayList<String>()
      var length = firstLength
      var start = 0
      // After an entry ends, the next char's code gives the next length, so a char with code 5
      // means the following five chars form the next entry; the loop stops once start reaches the
      // end of the data.
      while (true) {
        result += decode(data.substring(start, start + length), key, mask, keys)
        start += length
        if (start >= data.length) {
          break
        }
        length = data[start].code
        start++
      }
      return result
    }

    private fun decode(text: String, key: Int, mask: Int, keys: IntArray): String {
      val chars = text.toCharArray()
      // A one-char entry gets an extra xor with mask before the per-position xor.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
      }
      for (i in chars.indices) {
        // Each char is xored with key combined with one of the seven keys, picked by position, so
        // position 9 uses keys[2].
        chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * The cast is unchecked, so element types are not verified at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  override val providers: List<AccountProvider<Account, SecureAccountToken>> =
      providers as List<AccountProvider<Account, SecureAccountToken>>

  private val accountFileMutex = Mutex()

  /**
   * Any provider's change rebuilds the list from every provider's current value, so it always
   * spans all providers; collectLatest drops a rebuild superseded by a newer emission, and the
   * flow starts eagerly with an empty list.
   */
  val accounts: StateFlow<List<Account>> = channelFlow<List<Account>> {
    providers.forEach { provider ->
      launch {
        provider.accounts.collectLatest {
          val allAccounts = mutableListOf<Account>().apply {
            providers.forEach {
              addAll(it.accounts.value)
            }
          }
          send(allAccounts)
        }
      }
    }
  }.stateIn(this, SharingStarted.Eagerly, emptyList())

  /**
   * Starts collecting every provider's auth events at construction and shares the merged stream.
   */
  override val authEvent: SharedFlow<AuthEvent> = providers.map {
    it.authEvent
  }.merge().shareIn(this, SharingStarted.Eagerly)

  init {
    launch {
      // Loading finishes before the collector below starts, so this coroutine reads the stored
      // file before it first writes it.
      loadAccounts()
      fixTokens()

      delay(10)
      statisticsManager.reportUserStates(this@AccountManagerImpl)
      // Every later merged list is written to the file; collectLatest cancels a store still
      // waiting for the lock when a newer list arrives.
      accounts.collectLatest {
        storeAccounts(it)
      }
    }

    // Refreshes providers right away and then repeatedly, with 30_000 as the interval argument.
    backgroundTaskScheduler.runAndSchedule(30_000) { providers.forEach { it.refreshIfNeeded() } }
    backgroundTaskScheduler.schedule { statisticsManager.reportUserStates(this@AccountManagerImpl) }
  }

  private fun fixTokens() {
    if (!OS.isWindows) {
      return
    }
    windowsKeychainFixer.rewriteTokens(providers)
  }

  private fun loadAccountsJson(): AccountsJson {
    return try {
      val content = accountsFile.readText()
      // Empty content counts as no accounts instead of reaching the decoder.
      if (content.isEmpty())
        AccountsJson()
      else
        jsonx.decodeFromString(AccountsJson.serializer(), content)
    } catch (t: Throwable) {
      // A missing or malformed file falls back to an empty account list
      Logger.warn(messages[5] + t.message)
      AccountsJson()
    }
  }

  private suspend fun loadAccounts() {
    accountFileMutex.withLock {
      val storedAccounts = loadAccountsJson().accounts
      providers.forEach { it.tryLoadAccounts(storedAccounts) }
    }
  }

  private suspend fun storeAccounts(accounts: List<Account>) {
    accountFileMutex.withLock {
      // With no accounts and no file yet, nothing is written, so no empty file gets created.
      if (accounts.isEmpty() && !accountsFile.exists()) {
        Logger.info(messages[0])
        return
      }
      // One entry per account, class name then separator then id, joined by comma and space.
      val accountCounts = accounts.joinToString(transform = {
        "${it::class.simpleName}$accountIdSeparator${it.id}"
      })

      Logger.info(messages[3] + accountCounts)

      val data = AccountsJson(
          accounts = accounts,
      )
      val dataJson = accountJson.encodeToString(AccountsJson.serializer(), data)
      // Replaces the whole file with the full list each time.
      accountsFile.writeText(dataJson)
    }
  }

  override fun canHandle(uri: URI) = providers.any {
    it.canHandle(uri)
  }

  override suspend fun handle(uri: URI) {
    // The first provider that accepts the URI handles it; if none does, the URI is only logged.
    providers.firstOrNull { it.canHandle(uri) }.let {
      if (it != null) {
        Logger.debug("${messages[12]}${it.displayName}${messages[14]}$uri")
      } else {
        Logger.debug("${messages[1]}$uri")
        return
      }
      it.handle(uri)
    }
  }
}
