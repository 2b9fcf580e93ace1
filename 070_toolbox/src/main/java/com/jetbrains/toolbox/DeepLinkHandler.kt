/*
 * Handles a protocol URL that names a tool descriptor. It reads one query parameter, downloads the
 * file it points to under a progress task, parses the file into a catalog through CatalogClient,
 * and emits the catalog's single entry when an injected handler accepts it. handleTool instead
 * parses a JSON object and passes the entry straight to the first accepting handler. Most failures
 * are logged and shown through the notifier rather than thrown. Message text comes from a string
 * table that the companion initializer builds once.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.PluginDescriptor
import java.net.URI
import org.tinylog.kotlin.Logger

class DeepLinkHandler internal constructor(private val remoteSource: CertificateVerifier,
                                           private val localSource: FeedRequirements,
                                           private val settings: SettingsManager,
                                           private val prompter: TaskManager,
                                           private val toolHandlers: List<Component>,
                                           private val notifier: Notifier) {
  /**
   * Receives the entries accepted in handleUrl; getTools exposes them read-only.
   */
  private val toolStore = EventEmitter<PluginDescriptor>()

  suspend fun handleUrl(protocolUrl: String) {
    val getPlus = ConfigReader.getPlus()

    // A URL without this parameter is ignored silently, with no task or download.
    val toolUrl = URI(protocolUrl).parseQueryParams()[strings[22]]
    if (toolUrl == null) {
      return
    }

    Logger.info("${strings[11]}$toolUrl")

    val downloadService = HttpDownloader(settings)
    // The task is created before the try so the finally block completes it on every exit,
    // including the early returns.
    val task = prompter.addTask(getI18n().tr(strings[17]), ProgressMode.INFERIOR, closeAfter = true)
    try {
      // The size limit is 1024 * 1024 = 1,048,576 bytes. Because the task doubles as the
      // cancellation handle, cancelling the progress gives DownloadCancelled, which returns
      // without a notification.
      val (downloadResult, content) = downloadService.downloadFile(toolUrl, null, maxSize = 1024L * 1024, cancellationHandle = task)
      when (downloadResult) {
        is DownloadRejected -> throw IllegalStateException("${strings[13]}$downloadResult")
        is DownloadFailed -> {
          Logger.b("${strings[19]}$toolUrl${downloadResult.reason}")
          notifier.notifyError(getI18n().tr(strings[18], downloadResult.reason))
          return
        }
        is DownloadCancelled -> return
        is DownloadCompleted -> {
          Logger.a("${strings[15]}$toolUrl${strings[14]}${downloadResult.description}")
        }
      }
      // Any Throwable from parsing is caught here, so a malformed file produces a notification
      // rather than an exception.
      val catalog = try {
        CatalogClient(remoteSource, localSource).upload(toolUrl, content)
      }
      catch (e: Throwable) {
        Logger.b("${strings[29]}$toolUrl ${e.message}")
        notifier.notifyError(getI18n().tr(strings[5]))
        return
      }
      val toolCount = catalog.getPatchEntries().size
      Logger.info("${strings[28]}$toolCount${strings[30]}$toolUrl")
      for (entry in catalog.getPatchEntries()) {
        Logger.a(entry.getFullTitle())
        // When getPlus is non-null, only the first entry is logged.
        if (getPlus != null) break
      }

      Logger.a("${strings[31]}$toolUrl")

      // Both zero entries and more than one entry fail here, which also keeps single() below from
      // throwing.
      if (toolCount != 1) {
        Logger.b(strings[1])
        notifier.notifyError(getI18n().tr(strings[6]))
        return
      }
      val addonEntry = catalog.getPatchEntries().single()
      // The order of toolHandlers sets precedence, because the first handler whose canHandle is
      // true wins.
      for (handler in toolHandlers) {
        if (handler.canHandle(addonEntry)) {
          Logger.info("${strings[12]}${addonEntry.getFullTitle()}")
          toolStore.emit(addonEntry)
          return
        }
        // When getPlus is non-null, only the first handler is consulted.
        if (getPlus != null) break
      }

      Logger.b("${strings[4]}${addonEntry.toJsonString()}")
      notifier.notifyError(getI18n().tr(strings[7]))
    }
    finally {
      task.complete()
    }
  }

  suspend fun handleTool(tool: JsonObject) {
    val getPlus = ConfigReader.getPlus()

    // A null result is logged and dropped without notifying the user.
    val addonEntry = tool.parseItem()
    if (addonEntry == null) {
      Logger.c("${strings[3]}$tool")
      return
    }
    Logger.info("${strings[16]}${addonEntry.toJsonString()}")
    for (handler in toolHandlers) {
      if (handler.canHandle(addonEntry)) {
        handler.handle(addonEntry)
        return
      }
      if (getPlus != null) break
    }
  }

  fun getTools(): ReadOnlyFlow<PluginDescriptor> = toolStore.getRegistry()

  companion object {
    private val strings: Array<String>

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    init {
      // Holds 32 slots; the cast below assumes the loop fills each one.
      val decoded = arrayOfNulls<String>(32)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = '*'.code
      var pos = -1
      var key = 49
      var secondBlock = false
      // Each chunk's length is read from the character that follows the previous chunk. When the
      // first block runs out, the loop restarts on the second block with key 112.
      while (true) {
        pos++
        val chunk = blob.substring(pos, pos + chunkLength)
        decoded[count++] = decodeString(key, toCharArrayFixed(chunk))
        pos += chunkLength
        if (pos < blobLength) {
          chunkLength = blob[pos].code
          continue
        }
        if (secondBlock) break
        blob = ""
        blobLength = blob.length
        chunkLength = '\u0017'.code
        pos = -1
        key = 112
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    // Only a one-character chunk gets its character XORed with ':' before decodeString.
    private fun toCharArrayFixed(str: String): CharArray {
      return str.toCharArray().apply {
        if (size < 2) {
          var temp = get(0).code
          set(0, (temp xor ':'.code).toChar())
        }
      }
    }

    private fun decodeString(index: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask is the key XOR a constant that repeats every 7 positions; with key 49, position
        // 0 uses 49 xor 17 = 32.
        chars[i] = (chars[i].code xor (index xor when(i % 7) {
          0 -> 17
          1 -> 27
          2 -> 39
          3 -> 68
          4 -> 45
          5 -> 121
          else -> 58
        })).toChar()
      }
      return String(chars).intern()
    }
  }
}
