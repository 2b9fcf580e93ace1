/*
 * Drives self-updates from feed items. Items whose application type matches are downloaded and
 * installed one at a time, and the installer they produce is launched with this process's id.
 * Local state is cached and reloaded whenever the feed list, settings or item manager report a
 * change, and subscribers get a new value only when the settings part differs. Failures show a
 * dialog, and download failures also record an analytics stage that tells a cancellation apart
 * from an error.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

public class UpdateManager2(
  private val config: FeedListSource,
  private val downloader: ItemManager,
  private val paths: AppDirectoryManager,
  private val dialogs: Notifier,
  private val progressDialog: Dialogs,
  private val scope: DownloadTaskManager,
  private val settings: SettingsManager,
  private val storage: DataStore,
  private val analytics: Statistics,
  private val localState: UpdateChecker,
  private val scheduler: ComponentProvider
) : FeedItemHandler {

  init {
    // Re-read the local state whenever one of the sources changes
    config.changes.subscribe { refreshState() }
    settings.changes.subscribe { refreshState() }
    downloader.changes.subscribe { refreshState() }
  }

  private val stateFlow = MutableSignal<AppSettings>()

  private val busy = AtomicBoolean(false)

  /**
   * Starts with no pending update and default settings, so updateReady stays false until
   * refreshState replaces this value.
   */
  private var state = AppState(false, null, AppSettings())

  public val stateFlowPublic: Subscribable<AppSettings>
    get() = stateFlow.asSubscribable()

  /**
   * Combines the last loaded settings with the current busy flag, and is rebuilt on every read.
   */
  public val stateValue: AppSettings
    get() = state.settings.withBusy(busy.get())

  public val updateReady: Boolean
    get() = state.updateInfo != null

  override fun accepts(item: ToolboxItem): Boolean {
    return matchesApplicationType(item.applicationType)
  }

  override suspend fun process(feedItem: ToolboxItem) {
    // Feed-driven updates are always passed as not automatic, and that flag is what the analytics
    // stages and installPackage receive.
    tryUpdate(feedItem, false)
  }

  public suspend fun checkForUpdates(automaticUpdate: Boolean) {
    // Returns silently, even for a manual check, when no update info is cached.
    if (!updateReady) return
    val updateInfo: ToolboxItem? = state.updateInfo
    if (updateInfo == null) {
      Logger.a(stringTable[1])
      if (!automaticUpdate) {
        dialogs.showMessage(i18n.tr(stringTable[27]))
      }
    } else {
      tryUpdate(updateInfo, automaticUpdate)
    }
  }

  internal suspend fun tryUpdate(item: ToolboxItem, automaticUpdate: Boolean) {
    if (!matchesApplicationType(item.applicationType)) {
      dialogs.showMessage(i18n.tr(stringTable[6]))
      return
    }
    Logger.info("${stringTable[29]}${item.id}")
    // The type check and log run before performUpdate is handed to scope.runExclusive.
    scope.runExclusive { performUpdate(item, automaticUpdate) }
  }

  internal suspend fun performUpdate(item: ToolboxItem, automaticUpdate: Boolean) {
    val indicator: ProgressIndicator = progressDialog.showProgress(i18n.tr(stringTable[11]), ProgressMode.INDETERMINATE)
    val defaultInstallDir: File = paths.resolveChannelDir(stringTable[42], stringTable[14])
    val label = LocalChannel(false, defaultInstallDir, stringTable[43], stringTable[31], true)
    analytics.reportUpdateStage(stringTable[37], indicator.id(), item.channelKey, automaticUpdate = automaticUpdate)
    try {
      // The install result is a pair, and only its second element goes on to installPackage.
      val installed = downloader.installItem(ResolvedItem2(label, item, null), label, indicator, emptyList())
      installPackage(installed.second, automaticUpdate)
    } catch (t: Throwable) {
      Logger.error(t, "${stringTable[36]}${item.title}${stringTable[28]}")
      // A user cancellation is reported with its own stage and shows no dialog, while any other
      // failure shows one.
      if (!indicator.isCancelled()) {
        analytics.reportUpdateStage(stringTable[39], indicator.id(), item.channelKey, stringTable[25], automaticUpdate)
        dialogs.showMessage(i18n.tr(stringTable[18]))
      } else {
        analytics.reportUpdateStage(stringTable[20], indicator.id(), item.channelKey, stringTable[46], automaticUpdate)
      }
    } finally {
      // Runs on success, failure and cancellation, so the progress dialog is closed after every
      // attempt.
      indicator.close()
    }
  }

  internal suspend fun installPackage(it: FeedItem, automaticUpdate: Boolean) {
    Logger.a(stringTable[48])
    val tool = downloader.createInstallerFor(it)
    if (tool == null) {
      Logger.a("${stringTable[44]}${it}${stringTable[33]}")
      dialogs.showMessage(i18n.tr(stringTable[30], it.baseItem.name))
      return
    }
    // Ends with the current process id, so the launched installer is given this process's id.
    var args: List<String> = listOf(stringTable[9], stringTable[32], stringTable[17], pID.toString())
    // On macOS the canonical path of the app's parent directory is appended after the base
    // arguments, so four arguments become six.
    if (Settings.isMac()) {
      val appPath = AppPaths.parentDir
      Logger.info("${stringTable[5]}$appPath")
      val foo = args
      val path = appPath.canonicalPath
      args = foo + stringTable[4] + path
    }
    try {
      tool.launch(args)
      Logger.info(stringTable[34])
      // Waits only after a successful launch. Anything thrown by the launch or by this wait is
      // caught below and turned into a dialog.
      scheduler.awaitLaunch()
    } catch (e: Throwable) {
      Logger.b(e, "${stringTable[26]}${e.message}")
      dialogs.showMessage(i18n.tr(stringTable[41]))
    }
  }

  private val pID: Long
    get() {
      // Queried on every access rather than cached.
      return ProcessHandle.current().pid()
    }

  internal suspend fun refreshState() {
    val old = state.settings
    state = localState.appState
    // Only a change in settings emits, so a change limited to update info updates the state
    // without notifying subscribers.
    if (old != state.settings) {
      stateFlow.emit(stateValue)
    }
  }

  public companion object {
    private val stringTable: Array<String>

    init {
      // The table is stored in two encoded blocks, each with its own key
      val strings = arrayOfNulls<String>(49)
      var count = 0
      var encoded = ""
      var length = "".length
      var chunk = '2'.code
      var position = -1
      var key = 34
      var secondBlock = false
      // Each entry is read as a run of chars whose length comes from the char just before it, with
      // the first length given up front. When the first block ends, the loop switches once to the
      // second block, which has its own key.
      while (true) {
        position++
        strings[count++] = decodeString(key, encoded.substring(position, position + chunk).toKeyChars())
        position += chunk
        if (position < length) {
          chunk = encoded[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        encoded = ""
        length = "".length
        chunk = 11
        position = -1
        key = 108
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      stringTable = strings as Array<String>
    }

    public fun matchesApplicationType(applicationType: String?): Boolean {
      // A new matcher is built on each call, and both accepts and tryUpdate go through here.
      return ApplicationTypeMatcher().matchesApplicationType(applicationType)
    }

    private fun String.toKeyChars(): CharArray {
      val chars = toCharArray()
      // Single-char entries get an extra XOR with 0x23 before the common decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by index and is combined with the block key, so
        // index 7 reuses the mask of index 0.
        val mask = when (index % 7) {
          0 -> 39
          1 -> 114
          2 -> 25
          3 -> 104
          4 -> 57
          5 -> 94
          else -> 35
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interned so that equal table entries share one instance.
      return String(chars).intern()
    }
  }
}
