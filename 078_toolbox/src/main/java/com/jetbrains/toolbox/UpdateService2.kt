/*
 * Turns incoming URIs and fR events into background work launched on EventBus, and gives observers
 * a read-only view of a Signal of Item values.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.net.URI

import org.tinylog.a.W7

class UpdateService2(
  private val config: CertificateVerifier,
  private val context: UpdateContext,
  private val settings: ProgressManager,
  private val handlers: List<Filter>,
  private val notifier: Notifier
) {

  private val states: Signal<Item> = Signal()

  /**
   * The URI constructor throws URISyntaxException on malformed text; if the query lacks the
   * expected key nothing further happens, otherwise the value is passed to W7.i.b and to a new
   * UpdateFetcher together with this service.
   */
  fun handleUri(uri: String) {
    FileCopier.parseQuery(URI(uri)).get(strings[7])?.let {
      W7.i.b(strings[2] + it)
      EventBus.launch(UpdateFetcher(this, it))
    }

  }

  fun handleEvent(event: fR) {
    EventBus.launch(LookupDispatchTask(this, event))
  }

  /**
   * Callers get the view from getFlow, so only this class holds the writable Signal.
   */
  fun getStates(): ReadableSignal<Item> {
    return states.getFlow()
  }

  companion object {
    // Strings are stored masked in length-prefixed blobs and decoded once at class load.
    private val strings: Array<String> = run {
      // Nine entries come from two blobs: the first is read with segment length 4 and seed 79, the
      // second with 3 and 11.
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      var blob = ""
      var length = blob.length
      var size = '\u0004'.code
      var seed = 79
      var pos = -1
      var lastBlob = false
      while (true) {
        pos++
        decoded[count++] = decode(seed, unmask(blob.substring(pos, pos + size)))
        pos += size
        if (pos < length) {
          size = blob[pos].code
          continue
        }
        if (lastBlob) break
        lastBlob = true
        blob = ""
        length = blob.length
        size = '\u0003'.code
        seed = 11
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 116
          1 -> 122
          2 -> 11
          3 -> 88
          4 -> 33
          5 -> 84
          else -> 54
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
