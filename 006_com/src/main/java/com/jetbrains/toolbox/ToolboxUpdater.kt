/*
 * Tracks whether an application update is available and installs it. The launcher, settings and
 * cache store each trigger refreshState when they change, which asks updateSelector for the
 * current result and publishes the status on a flow only when the status differs. Manual checks,
 * automatic checks and install() all reach installItem, which rejects non-application items and
 * runs doInstall as an analytics task. doInstall downloads the item under a progress handle and
 * then calls applyDownloadedUpdate, which starts the downloaded launcher with this process's id
 * and then shuts down the downloader.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedItem
import com.jetbrains.toolbox.feed.FeedItemType
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean

class ToolboxUpdater(private val appLauncher: AppLauncher,
                     private val repository: CacheStore,
                     private val paths: AppInstallManager,
                     private val dialogs: Notifier,
                     private val errorReporter: ErrorReporter2,
                     private val analytics: Analytics,
                     private val settings: SettingsManager,
                     private val capabilityRegistry: CapabilityRegistry,
                     private val reporter: FlowUpdates,
                     private val updateSelector: UpdateSelector,
                     private val downloader: NativeGuiContext) : UpdateTask {

  companion object {
    /**
     * Built once, when the companion is first initialized; every message, path and argument string
     * below is looked up here by index.
     */
    private val p: Array<String> = buildStrings()

    fun isApplicationType(type: FeedItemType): Boolean = type == FeedItemType.APPLICATION

    // Decodes the string table used by this class
    private fun buildStrings(): Array<String> {
      // Each loop pass fills the next of the 49 slots, and the cast at the end relies on all of
      // them being filled.
      val strings = arrayOfNulls<String>(49)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 9
      var index = -1
      var key = 61
      var lastPart = false
      // Each pass decodes the chunk that follows index, then reads the char just after it as the
      // next chunk's length; when the first block runs out, the loop restarts once on the second
      // block with a new key and starting length.
      while (true) {
        index++
        strings[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        if (lastPart) {
          break
        }
        // Continue with the second encoded block
        data = ""
        dataLength = data.length
        chunkLength = 15
        index = -1
        key = 92
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-char chunks get this extra XOR with 0x60 before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        // Masks repeat every 7 positions; for example, position 8 gives 8 % 7 = 1, so mask 57, and
        // with key 61 that char is XORed with 61 xor 57 = 4.
        val mask = when (n % 7) {
          0 -> 125
          1 -> 57
          2 -> 107
          3 -> 77
          4 -> 76
          5 -> 28
          else -> 96
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Kotlin runs this block before the initializers of stateFlow, updateInProgress and currentState
   * declared below.
   */
  init {
    appLauncher.changes().subscribe { refreshState() }
    settings.changes().subscribe { refreshState() }
    repository.changes().subscribe { refreshState() }
  }

  private val stateFlow = CertificateFlowHolder<Notification>()
  private val updateInProgress = AtomicBoolean(false)
  /**
   * Starts with no item, so hasUpdate is false until the first refreshState.
   */
  private var currentState = ItemResult2(false, null, Notification())

  fun getStateFlow() = stateFlow.flow()

  suspend fun checkForUpdate(automaticUpdate: Boolean) {
    if (!hasUpdate()) return
    val update = currentState.getItem()
    // Reached only if refreshState replaces currentState between hasUpdate and this read; the
    // message is shown only for manual checks.
    if (update == null) {
      Logger.a(p[35])
      if (!automaticUpdate) {
        dialogs.showMessage(i18n.tr(p[33]))
      }
      return
    }

    installItem(update, automaticUpdate)
  }

  /**
   * Adds the in-progress flag to the stored status.
   */
  fun getCurrentStatus(): Notification = currentState.getStatus().withInProgress(updateInProgress.get())

  fun hasUpdate(): Boolean = currentState.getItem() != null

  override fun isInstallable(item: FeedItem): Boolean = isApplicationType(item.getType())

  override suspend fun install(feedItem: FeedItem) = installItem(feedItem, false)

  private suspend fun doInstall(item: FeedItem, automaticUpdate: Boolean) {
    val result = errorReporter.startProgress(i18n.tr(p[25]), ProgressMode.INDETERMINATE)

    val destination = paths.getDirectory(p[36],
        p[16])

    val target = InstallTarget(false, destination, p[7], p[26], true)

    reporter.report(p[19], result.getId(), item.getBuild(), automaticUpdate = automaticUpdate)
    try {
      try {
        val installRequest = InstallRequest(target, item, null)
        // This shadows the FeedItem parameter; the catch block below still logs and reports the
        // original FeedItem.
        val item = repository.download(installRequest, target, result, emptyList()).first
        applyDownloadedUpdate(item, automaticUpdate)
      } catch (e: Throwable) {
        Logger.error(e, "${p[42]}${item.getSource()}${p[5]}")
        // A cancelled progress is reported without showing an error dialog.
        if (!result.isCancelled()) {
          reporter.report(p[8], result.getId(), item.getBuild(), p[23], automaticUpdate)
          dialogs.showMessage(i18n.tr(p[2]))
        } else {
          reporter.report(p[43], result.getId(), item.getBuild(), p[11], automaticUpdate)
        }
      }
    } finally {
      // Closes the progress on success, failure and cancellation alike.
      result.finish()
    }
  }

  private suspend fun installItem(item: FeedItem, automaticUpdate: Boolean) {
    if (!isApplicationType(item.getType())) {
      dialogs.showMessage(i18n.tr(p[44]))
      return
    }

    Logger.info("${p[28]}${item.getName()}")

    analytics.runTask { doInstall(item, automaticUpdate) }
  }

  private suspend fun applyDownloadedUpdate(it: DetectedItem, automaticUpdate: Boolean) {
    Logger.a(p[21])

    val launcher = repository.findLauncher(it)

    // Without a launcher, the user sees a message naming the product, and nothing is started.
    if (launcher == null) {
      Logger.a("${p[17]}$it${p[20]}")
      dialogs.showMessage(i18n.tr(p[22], it.getProduct().getName()))
      return
    }

    // The last argument is this process's id; on Mac, one more flag string and the canonical
    // install root path are appended.
    var args = listOf(p[34], p[0], p[18], getProcessId().toString())
    if (Capabilities.isMac()) {
      val installRoot = ToolboxPaths.getInstallRoot()
      Logger.info("${p[30]}$installRoot")
      args = args.plus(p[3]).plus(installRoot.canonicalPath)
    }
    try {
      launcher.launch(args)

      Logger.info(p[10])
      // Runs only if launch returned without throwing; on failure, the app stays up and shows an
      // error message instead.
      downloader.shutdown()
    } catch (e: Throwable) {
      Logger.b(e, "${p[1]}${e.message}")
      dialogs.showMessage(i18n.tr(p[13]))
    }
  }

  private fun getProcessId(): Long {
    return ProcessHandle.current().pid()
  }

  private suspend fun refreshState() {
    val previousStatus = currentState.getStatus()
    currentState = updateSelector.select()
    // Emits only on a status change, so repeated triggers with the same status stay silent.
    if (previousStatus != currentState.getStatus()) {
      stateFlow.emit(getCurrentStatus())
    }
  }
}
