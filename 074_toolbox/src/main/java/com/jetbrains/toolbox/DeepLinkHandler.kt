/*
 * Handles plugin-feed deep links. It reads a feed URL from the link's query parameters, fetches it
 * under a progress task, loads the feed through RequestClient and passes a single feed item to the
 * first FeedItemHandler that accepts it. On that path the item is emitted to getToolFlow
 * subscribers through the shared ScopeHelper rather than processed directly, while handleTool
 * parses a JSON item and calls the accepting handler's processItem itself. Log and message texts
 * come from the companion table h, which is built once when the class loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.FeedItem
import java.net.URI
import org.tinylog.kotlin.Logger

class DeepLinkHandler(
  private val serviceConfig: CertificateChainVerifier,
  private val storage: CapabilityChecker,
  private val settings: SettingsManager,
  private val dialogService: TaskManager,
  private val handlers: List<FeedItemHandler>,
  private val notifier: Notifier
) {
  /**
   * handleProtocolUrl dispatches accepted items into this emitter, and getToolFlow exposes its
   * subscriptions.
   */
  private val tools = ScopeHelper<FeedItem>()


  suspend fun handleProtocolUrl(protocolUrl: String) {
    // A link without this parameter is ignored, and no task is started.
    val feedUrl = FileCopier.parseQueryParams(URI(protocolUrl))[h[20]]

    if (feedUrl != null) {
      Logger.info(h[23] + feedUrl)
      val downloader = ProxyFetcher(this.settings)
      // This task is completed in the finally block on every exit, including each early return.
      val progress = dialogService.startTask(i18n.tr(h[25]), FetchMode.INFERIOR, true)
      try {
        val pair = downloader.fetch(feedUrl, null, 1048576L, progress)
        val result = pair.first
        val cookies = pair.second


        // A cancelled fetch ends quietly, a FetchError is thrown, and a Credentials2 result only
        // alerts the user.
        if (result is FetchCancelled) {
          return
        }

        if (result is FetchError) {
          throw IllegalStateException(h[18] + result)
        }

        if (result is Credentials2) {
          Logger.b(h[9] + feedUrl + result.name)
          val message = i18n.tr(h[28], result.name)
          notifier.showAlert(message)
          return
        }

        // Any other result is cast to FetchSuccess, and the cookies from the same fetch go with
        // the feed request.
        Logger.a(h[22] + feedUrl + h[10] + (result as FetchSuccess).token)

        val pluginRepositoryFeed = try {
          RequestClient(serviceConfig, storage).sendRequest(feedUrl, cookies)
        } catch (throwable: Throwable) {
          // Every Throwable from loading the feed is logged and turned into an alert instead of
          // propagating.
          Logger.b(h[27] + feedUrl + ' ' + throwable.message)
          val message = i18n.tr(h[29])
          notifier.showAlert(message)
          return
        }

        val countTools = pluginRepositoryFeed.plugins.size
        Logger.info(h[19] + countTools + h[4] + feedUrl)
        pluginRepositoryFeed.plugins.forEach {
          Logger.a(it.describe())
        }

        Logger.a(h[14] + feedUrl)

        // Only a feed with exactly one item goes on. Zero or several items produce an alert.
        if (countTools != 1) {
          Logger.b(h[11])
          val message = i18n.tr(h[1])
          notifier.showAlert(message)
          return
        }

        val tool = pluginRepositoryFeed.plugins.first()

        // Handlers are tried in list order. The first one that accepts wins, and return leaves the
        // whole function, so the alert below shows only when no handler accepts.
        handlers.forEach { handler ->
          if (handler.isAccepted(tool)) {
            Logger.info(h[30] + tool.describe())
            tools.dispatch(tool)
            return
          }
        }

        Logger.b(h[24] + tool.summary())
        val message = i18n.tr(h[13])
        notifier.showAlert(message)
      } finally {
        progress.complete()
      }
    }
  }

  suspend fun handleTool(tool: JsonObject) {
    val feedItem = RemoteItemCodec.parseItem(tool)

    // JSON that cannot be parsed is logged and dropped.
    if (feedItem == null) {
      Logger.c(h[5] + tool)
      return
    }
    
    Logger.info(h[6] + feedItem.summary())
    // This uses the same first-match rule, but an item that no handler accepts is silently
    // ignored.
    handlers.forEach {
      if(it.isAccepted(feedItem)) {
        it.processItem(feedItem)
        return
      }
    }
  }

  fun getToolFlow(): Subscribable<FeedItem> {
    return tools.subscriptions
  }

  companion object {
    private val h: Array<String>

    // Builds the string table once when the class is loaded.
    init {
      // The table has 32 slots, and each decoded chunk fills the next index.
      val strings = Array(32) { "" }
      var index = 0
      var encoded = ""
      var length = "".length
      var chunkLength = '\u000c'.code
      var offset = -1
      // Each pass takes the chunk length from the character before the chunk, decodes the chunk
      // with the current key and skips past it. The stage value switches the key between 69 and
      // 54.
      outer@ while (true) {
        var key = 69
        offset++
        var chunk = encoded.substring(offset, offset + chunkLength)
        var stage = -1
        while (true) {
          strings[index++] = decode(key, toChars(chunk))
          offset += chunkLength
          if (stage == 0) {
            if (offset >= length) {
              break@outer
            }
            chunkLength = encoded[offset].code
          } else {
            if (offset < length) {
              chunkLength = encoded[offset].code
              continue@outer
            }
            encoded = ""
            length = "".length
            chunkLength = '!'.code
            offset = -1
          }
          key = 54
          offset++
          chunk = encoded.substring(offset, offset + chunkLength)
          stage = 0
        }
      }
      h = strings
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk gets an extra XOR with 0x37 before it is decoded.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every 7 characters and is combined with the key. For example, index 8
        // uses mask 46, so that character is XORed with key xor 46.
        val mask = when (index % 7) {
          0 -> 111
          1 -> 46
          2 -> 60
          3 -> 93
          4 -> 102
          5 -> 59
          else -> 55
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // The string is interned so repeated lookups share one canonical instance.
      return String(chars).intern()
    }
  }
}
