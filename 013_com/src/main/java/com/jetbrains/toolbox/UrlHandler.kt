/*
 * Turns deep links and lookup requests into background tasks and exposes a stream of product info
 * events. handleUriLink reads the URI's query and, only when one named parameter is present, logs
 * it and starts an ArtifactDownloader with this handler and that value. postRequest starts a
 * LookupDispatchTask for the entry in the same way. Both tasks receive this handler, and getState
 * returns the flow of the private event bus.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.net.URI
import org.tinylog.Za.ZVk

class UrlHandler(private val tinyLog: CertChainVerifier,
                 private val toolDownloader: SettingsStore2,
                 private val appState: Environment,
                 private val itemChecks: List<ItemCallback>,
                 private val downloader: ToolboxLogger) {
  private val state = EventBus<ProductInfo2>()
  fun handleUriLink(uri: String) {
    // The URI constructor throws on malformed input, so a bad link fails here before any task
    // starts.
    val deepLinkParams = FileUtils.parseQuery(URI(uri))

    // When the parameter is missing, nothing is logged or launched.
    deepLinkParams[strings[6]]?.let { link ->
      ZVk.Zd.Zd(strings[5] + link)
      BackgroundTasks.launch(ArtifactDownloader(this, link))
    }

  }

  fun postRequest(entry: Zga) {
    BackgroundTasks.launch(LookupDispatchTask(this, entry))
  }

  fun getState():ObservableSource<ProductInfo2> = this.state.flow

  companion object {
    /**
     * Nine slots: the second decodeChunks call continues at the slot returned by the first.
     */
    private val strings:Array<String> = Array(9) { "" }.apply {
      val count = decodeChunks("", 10, 124, this, 0)
      decodeChunks("", 15, 59, this, count)
    }

    // Splits the encoded source into length-prefixed chunks and decodes each into out.
    private fun decodeChunks(source: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        out[count++] = decode(key, prepare(source.substring(index, index + length)))
        index += length
        if (index >= source.length) return count
        // The next chunk's length is read from the character that follows the chunk just decoded.
        length = source[index].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A chunk of one character gets this XOR before the per-position pass.
        chars[0] = (chars[0].code xor 0x1c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        val mask = when (n % 7) {
          0 -> 58
          1 -> 7
          2 -> 75
          3 -> 127
          4 -> 110
          5 -> 21
          else -> 28
        }
        // For key 124 at position 0, the character is XORed with 124 xor 58 = 70.
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
