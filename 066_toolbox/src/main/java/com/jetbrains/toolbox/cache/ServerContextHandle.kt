/*
 * Stands for one handler mounted on the shared server, holding the manager, the base path, the
 * handler and its context. resolve joins the base path, the handler's route and a relative URL,
 * skipping empty pieces. remove unmounts the context from the manager's server, and toString
 * reports the resolved root together with the handler's rootDir.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.AbstractAction
import com.sun.net.httpserver.HttpContext

import kotlin.b.pM
import kotlin.text.StringsKt

class ServerContextHandle(
  private val manager: HttpServerManager,
  private val path: String,
  private val handler: ResourceHandler,
  private val context: HttpContext
) {

  /**
   * The pieces come from path, route and relativeUrl through helpers, then are joined with no
   * separator. Any slash must come from the pieces themselves.
   */
  fun resolve(relativeUrl: String): String {
    val currentHooks = HttpServerManager.hooks
    val parts = ArrayList<String>()
    for (part in pM.b(
      StringsKt.a(path, *charArrayOf()),
      StringsKt.a(handler.route, *charArrayOf()),
      StringsKt.b(relativeUrl, *charArrayOf())
    )) {
      // Empty pieces are skipped so they add nothing to the result.
      if (part.isEmpty()) {
        continue
      }
      parts.add(part)
      // While hooks are installed only the first part is kept
      if (currentHooks != null) {
        // Each resolve cut short by hooks adds one to AbstractAction's counter.
        var count = AbstractAction.getCounter()
        count++
        AbstractAction.setCounter(count)
        break
      }
    }
    // If every piece is empty, the result is an empty string.
    return parts.joinToString("")
  }

  fun remove() {
    val server = manager.server
    // Reading server.value creates and starts the server if it does not exist yet.
    server.value.removeContext(context)
  }

  /**
   * An empty relative URL shows only the base path and route.
   */
  override fun toString(): String = "${STRINGS[0]}${resolve("")}${STRINGS[4]}${handler.rootDir}${STRINGS[5]}"

  companion object {
    // Two runs of length-prefixed encoded segments, each run decoded with its own seed
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      // Seven slots are filled across two runs, each decoded with its own seed.
      val table = arrayOfNulls<String>(7)
      var index = 0
      var data = ""
      var length = 9
      var seed = 84
      var offset = -1
      var lastRun = false
      while (true) {
        offset++
        table[index++] = decode(seed, prepare(data.substring(offset, offset + length)))
        offset += length
        if (offset < data.length) {
          length = data[offset].code
          continue
        }
        if (lastRun) {
          break
        }
        data = ""
        length = 2
        seed = 16
        offset = -1
        lastRun = true
      }
      table as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x33).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 63
          1 -> 50
          2 -> 46
          3 -> 93
          4 -> 73
          5 -> 91
          else -> 51
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
