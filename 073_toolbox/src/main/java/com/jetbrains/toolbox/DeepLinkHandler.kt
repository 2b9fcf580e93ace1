/*
 * Turns a protocol URL into at most one feed item, or passes a JSON tool entry straight to a
 * filter. handleProtocolUrl reads one query parameter, downloads from that value under a progress
 * task, parses the response and keeps it only if it holds exactly one feature. That feature is
 * emitted on items when some filter accepts it. handleTool parses the object itself and calls
 * process on the first accepting filter. All log and warning texts come from a string table built
 * once in the companion.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppManifest
import java.net.URI
import org.tinylog.b.VX

class DeepLinkHandler(
  private val repository: CertificateChainValidator,
  private val storage: CapabilityMap,
  private val client: SettingsStore2,
  private val scheduler: ProgressTaskManager,
  private val handlers: List<FeedItemFilter>,
  private val notifier: ProgressNotifier
) {
  /**
   * Only this class emits; outside collectors see the read-only view exposed by items.
   */
  private val itemChannel: MutableFlow<AppManifest> = MutableFlow()

  val items: ReadOnlyFlow<AppManifest>
    get() = itemChannel.asReadOnly()

  suspend fun handleProtocolUrl(protocolUrl: String) {
    val queryMap = URI(protocolUrl).parseQuery()

    // A URL without this parameter is ignored, with no log or warning.
    val app = queryMap[strings[20]] ?: return
    VX.j.b("${strings[10]}${app}")
    val downloader = HttpDownloader(client)

    // The finally block waits for this task even when handleDownload throws or returns early.
    val downloadManager = scheduler.startTask(strings[8], ProgressMode.INFERIOR, true)
    try {
      handleDownload(downloader, app, downloadManager)
    } finally {
      downloadManager.awaitFinish()
    }
  }

  private suspend fun handleDownload(downloader: HttpDownloader, app: String, downloadManager: ProgressController) {
    // Download is capped at 1 MiB
    val (status, content) = downloader.download(app, null, 1048576L, downloadManager)
    // Only Completion goes on to parsing; Error warns, Aborted returns silently, and Failure
    // throws to the caller.
    when (status) {
      is TransferStatus.Completion -> {
        VX.j.a("${strings[12]}${app}${strings[23]}${status.name}")
      }
      is TransferStatus.Error -> {
        VX.j.c("${strings[15]}${app}${status.name}")
        notifier.showWarning("${strings[19]}${status.name}")
        return
      }
      is TransferStatus.Failure -> {
        throw IllegalStateException("${strings[24]}${status}")
      }
      TransferStatus.Aborted -> {
        return
      }
    }
    // Any parse exception ends the call with a log entry and a warning instead of propagating.
    val parsedResult = try {
      ResponseParser(repository, storage).parseResponse(app, content)
    } catch (fault: Throwable) {
      VX.j.c("${strings[2]}${app} ${fault.message}")
      notifier.showWarning("${strings[26]}${fault.message}")
      return
    }
    val candidates = parsedResult.features
    VX.j.b("${strings[3]}${candidates.size}${strings[11]}${app}")
    candidates.forEach { VX.j.a(it.nameVersionBuild) }
    VX.j.a("${strings[4]}${app}")
    // Zero features and several features are both rejected, and they get the same warning.
    if (candidates.size != 1) {
      VX.j.c(strings[14])
      notifier.showWarning(strings[7])
      return
    }
    val selected = candidates.single()
    // The first accepting filter wins; the item is only emitted here, never processed. If none
    // accepts, a warning follows.
    for (handler in handlers) {
      if (handler.accepts(selected)) {
        VX.j.b("${strings[1]}${selected.nameVersionBuild}")
        itemChannel.emit(selected)
        return
      }
    }
    VX.j.c("${strings[5]}${selected.toJsonString()}")
    notifier.showWarning(strings[17])
  }

  suspend fun handleTool(tool: JsonObject) {
    val item = tool.parseFeedItem()
    if (item == null) {
      VX.j.d("${strings[13]}${tool}")
      return
    }
    VX.j.b("${strings[0]}${item.toJsonString()}")
    // When no filter accepts, the item is dropped without a warning.
    for (handler in handlers) {
      if (handler.accepts(item)) {
        handler.process(item)
        return
      }
    }
  }

  private companion object {
    private val strings: Array<String> = decodeTable()

    // Builds the string table from two encoded blobs of length-prefixed chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(27)
      var index = 0
      var blob = ""
      var key = 26
      var chunkLength = '\u0017'.code
      var offset = -1
      var secondBlob = false
      // Each chunk starts one character past the previous length character and is followed by the
      // next length. After the first blob, the key and starting length switch once for the second
      // blob.
      while (true) {
        offset++
        table[index++] = decode(key, toChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < blob.length) {
          chunkLength = blob[offset].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        key = 29
        chunkLength = '/'.code
        offset = -1
        secondBlob = true
      }
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // One-character chunks get an extra xor with 0x12 before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every 7 positions. For example, at position 9 the mask is 126, and with
        // key 26 the character is xored with 26 xor 126 = 100.
        val mask = when (position % 7) {
          0 -> 70
          1 -> 28
          2 -> 126
          3 -> 89
          4 -> 71
          5 -> 121
          else -> 18
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
