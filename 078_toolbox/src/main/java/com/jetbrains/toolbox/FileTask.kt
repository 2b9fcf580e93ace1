/*
 * Opens one file path through the channel that the registry returns for the session's build. On
 * success it passes a table string and the path to W7.i.b. On any throwable it passes the path and
 * message to W7.i.c. It then reports to the user a message built from the build handle's state and
 * the exception message.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Aw
import org.tinylog.a.W7

internal class FileTask(private val serviceHub: ServiceHub, private val session: Aw<*>, private val path: String): () -> Unit {
  override fun invoke() {
    this.execute()
  }
  fun execute() {
    // The channel lookup and the cast of session.a sit outside the try, so their failures reach
    // the caller rather than the report below.
    val channel: Channel = this.serviceHub.channelRegistry.channelFor(session.a as BuildVersion)
    try {
      channel.launchFile(this.path)
      W7.i.b("${strings[2]}${this.path}")
    } catch (e: Throwable) {
      W7.i.c(strings[4] + this.path + strings[0] + e.message)
      // The cast of session.a is repeated here to read the handle state for the message.
      this.serviceHub.errorReporter.report("${strings[1]}${(session.a as BuildVersion).handle.state}${strings[3]}${e.message}")
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(5).also {
      val next = unpack("", 8, 24, it, 0)
      unpack("", 2, 5, it, next)
    } as Array<String>

    // Reads length-prefixed chunks from the packed data and decodes each one into the table.
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Each chunk's length is read from the char just after the previous chunk; the return value
      // is the next free slot.
      var index = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[index++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
          return index
        }
        length = data[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 127
          1 -> 50
          2 -> 120
          3 -> 35
          4 -> 52
          5 -> 117
          else -> 108
        }
        // The XOR value cycles through seven constants by position, each combined with the run's
        // key.
        chars[i] = (chars[i].code xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }
}
