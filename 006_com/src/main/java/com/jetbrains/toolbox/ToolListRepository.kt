/*
 * Keeps the current lists of local feed items and remote patches, and signals observers through
 * one shared update holder when they change. loadAll reads bundled resource feeds through
 * RemoteConfigLoader. refresh fetches feeds through FeedFetcher from locations built for the
 * channel, and replaces each list only when the new content differs. Both paths publish through
 * emitUpdate on the same holder, which getUpdates exposes as a Deferred. Readers get fresh copies
 * of the lists, so callers cannot change the stored state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.Patch
import org.tinylog.kotlin.Logger

class ToolListRepository(
  private val environment: SignatureVerifier,
  private val storage: CapabilityRegistry,
  private val channelId: String,
  channelManager: ChannelManager,
  progressManager: ConfigLoader,
  private val settingsManager: SettingsManager
) : AppLauncher {
  companion object {
    // Decodes the string table: the first part with key 63, the second part with key 37
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(24)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = '+'.code
      var offset = -1
      var key = 63
      var secondPart = false
      while (true) {
        offset++
        table[index++] = decrypt(key, prepareChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '\u001c'.code
        offset = -1
        key = 37
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 87
          1 -> 95
          2 -> 109
          3 -> 96
          4 -> 97
          5 -> 25
          else -> 18
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val updateFlow = CertificateFlowHolder<Unit>()
  private val fetcher = FeedFetcher(environment, storage, channelManager, settingsManager, progressManager)
  private var _localItems = listOf<FeedItem2>()
  private var _remoteItems = listOf<Patch>()

  override val localItems: List<FeedItem2>
    get() = _localItems.toList()

  override val remoteItems: List<Patch>
    get() = _remoteItems.toList()

  suspend fun loadAll() {
    val stringTable = DebugFlags.getStringTable()
    Logger.a(strings[13])
    // The middle resource is listed only when the lazy flag is set; otherwise listOfNotNull drops
    // the null.
    val sources = listOfNotNull(strings[1], if (Capabilities.isLazyFlagSet()) strings[9] else null, strings[8])
    try {
      val items = mutableListOf<FeedItem2>()
      for (url in sources) {
        val payload = javaClass.getResourceAsStream(url).readAllBytes()
        val loader = RemoteConfigLoader(environment, storage)
        val feed = loader.sendPayload(url, payload)
        items.addAll(feed.items())
        // When a debug string table is present, only the first resource is read.
        if (stringTable != null) break
      }
      // Assigned only after every source has loaded. Any failure leaves the previous list
      // untouched and, through the early return, emits no update.
      _localItems = items.toList()
    } catch (e: Throwable) {
      Logger.error(e, strings[22])
      return
    }
    emitUpdate(updateFlow)
  }

  override suspend fun refresh(visibleProgress: Boolean): Boolean {
    var shouldUpdate = false
    Logger.a(strings[0])
    val payload = fetcher.loadFeeds(buildRequests(), visibleProgress)
    val items = payload.getItems()
    val links = payload.getLinks()
    if (items.isEmpty() && links.isEmpty()) {
      Logger.b(strings[7])
      showFatalError(strings[16])
    }
    Logger.b(strings[17] + items.size + strings[18] + links.size + strings[2])
    // Lists are compared by content, so a refetch with identical items neither replaces the list
    // nor emits.
    if (items != _localItems) {
      _localItems = items
      shouldUpdate = true
    }
    if (links != _remoteItems) {
      _remoteItems = links
      shouldUpdate = true
    }
    if (shouldUpdate) emitUpdate(updateFlow)
    // Returns true when either list was replaced, matching whether an update was emitted.
    return shouldUpdate
  }

  override fun getUpdates(): Deferred<Unit> = updateFlow.observe()

  private fun buildRequests(): List<FeedLocation> {
    // Slot 0 puts the channel id between two fixed parts, and slot 2 is filled only under the lazy
    // flag. filterNotNull therefore yields four locations, or three when the flag is unset.
    return arrayOfNulls<FeedLocation?>(4).also {
      it[0] = FeedLocation(strings[6] + channelId + strings[14])
      it[1] = FeedLocation(strings[4])
      it[2] = if (Capabilities.isLazyFlagSet()) FeedLocation(strings[10]) else null
      it[3] = FeedLocation(strings[15])
    }.filterNotNull()
  }
}
