/*
 * Writes a line of text, with its prefix and tag, through `W7.i.a` and then hands the whole line
 * to `consumer`. Any throwable from `consumer` is caught and passed to `W7.i.d` with the prefix
 * and its message. Message fragments come from the static `strings` table, which the companion's
 * `init` fills from encoded chunks using `mask` and `decode`.
 */
package com.jetbrains.toolbox.process

import org.tinylog.a.W7

private class LineLogger(private val prefix: String, private val tag: String, private val consumer: (String) -> Unit) : Function1<String, Unit> {
  override operator fun invoke(line: String) {
    logEachLine(line)
  }

  internal fun logEachLine(line: String) {
    val sessionTag = ProcessRunner.sessionTag
    // Each segment of `line` gets its own entry, built as prefix, fragment, tag, fragment,
    // segment.
    for (part in line.lineSequence()) {
      W7.i.a("$prefix${strings[0]}$tag${strings[2]}$part")
      // When `ProcessRunner.sessionTag` is null, only the first segment is written.
      if (sessionTag == null) break
    }
    // `consumer` always gets the unsplit line; a failure there is recorded, not rethrown.
    try {
      consumer(line)
    } catch (e: Throwable) {
      W7.i.d(
        e, "${strings[3]}$prefix${strings[1]}${e.message}"
      )
    }
  }

  companion object {
    private val strings = arrayOfNulls<String>(5)

    // Decodes the message table in two passes over the encoded chunks.
    init {
      var index = 0
      var encoded = ""
      var length = encoded.length
      var chunk = 3
      var pos = -1
      var key = 4
      while (true) {
        pos++
        strings[index++] = decode(key, mask(encoded.substring(pos, pos + chunk)))
        pos += chunk
        // The character after each chunk gives the next chunk's length. When the first string runs
        // out, the loop restarts once on a second string with chunk 8 and key 71, then stops.
        if (pos < length) {
          chunk = encoded[pos].code
        } else if (key == 4) {
          encoded = ""
          length = encoded.length
          chunk = 8
          pos = -1
          key = 71
        } else {
          break
        }
      }
    }

    /**
     * Only one-character chunks get this extra XOR before `decode`.
     */
    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    /**
     * XORs each character with `key` xor a salt that repeats every 7 positions, then interns the
     * result.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 83
          1 -> 114
          2 -> 12
          3 -> 91
          4 -> 17
          5 -> 52
          else -> 96
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
