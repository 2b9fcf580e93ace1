/*
 * Logs each line of a text chunk with a prefix and stream name, then passes the whole chunk to a
 * consumer. Instances are used directly as (String) -> Unit functions, with invoke forwarding to
 * logLines. Message fragments come from a five-entry string table that the companion object builds
 * once by XOR-ing chunks with a seed.
 */
package com.jetbrains.toolbox.process

import org.tinylog.a.W7

internal class LineLogger(
  private val logPrefix: String,
  private val streamName: String,
  private val consumer: (String) -> Unit) : (String) -> Unit {

  override fun invoke(txt: String) = logLines(txt)

  fun logLines(txt: String) {
    // Read once per call; when it is null, the loop logs only the first line of txt and then
    // stops.
    val flowState = FlowState.get()

    for (l in txt.lines()) {
      W7.i.a("$logPrefix${decodedStrings[2]}$streamName${decodedStrings[1]}$l")
      if (flowState == null) {
        break
      }
    }

    val errLogStart = "${decodedStrings[3]}$logPrefix${decodedStrings[4]}"

    try {
      // The consumer receives the original unsplit text after logging, and any throwable it raises
      // is logged rather than rethrown.
      consumer.invoke(txt)
    } catch (t: Throwable) {
      W7.i.d(t, "$errLogStart${t.message}")
    }
  }

  private companion object {
    private val decodedStrings = decodeStrings()

    // The string table is stored as length-prefixed, XOR-masked chunks in two parts.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(5)
      var j = 0
      var data = ""
      var length = data.length
      var chunkLength = 5
      var index = -1
      var seed = 10
      var lastPart = false

      while (true) {
        index++
        strings[j++] = decodeIt(seed, unmask(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = data[index].toInt()
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 8
        index = -1
        seed = 28
        lastPart = true
      }

      return strings as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // The extra mask is applied only to one-char chunks; longer chunks are changed only by
        // decodeIt.
        chars[0] = (chars[0].toInt() xor 0x5e).toChar()
      }
      return chars
    }

    private fun decodeIt(
      seed: Int,
      v: CharArray
    ): String {
      for (i in v.indices) {
        // The key cycles through seven constants by i % 7, each XOR-ed with the seed; for example,
        // seed 10 at i = 0 gives 10 xor 98 = 104.
        val t = (seed xor when (i % 7) {
          0 -> 98
          1 -> 62
          2 -> 34
          3 -> 21
          4 -> 67
          5 -> 98
          else -> 94
        })
        v[i] = (v[i].toInt() xor t).toChar()
      }
      return String(v).intern()
    }
  }
}
