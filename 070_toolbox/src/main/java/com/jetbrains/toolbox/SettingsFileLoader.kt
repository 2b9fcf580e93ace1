/*
 * Acts as the mapping function for a computeIfAbsent cache and reads the file given at
 * construction, not the key passed to apply. After a marker line, it splits each following line
 * into tokens and returns a VcsRoot built from the second token of the first line whose first
 * token matches a constant. If the file is missing, nothing matches or any error occurs, it
 * returns VcsRoot.default, logging the error in the failure case.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.VcsRoot
import java.io.File
import java.util.function.Function
import org.tinylog.kotlin.Logger

class SettingsFileLoader (private val file: File, private val project: ProjectRecord) : Function<String, VcsRoot> {

  override fun apply(path: String): VcsRoot {
    try {
      if (file.exists()) {
        var shouldRead = false
        file.readLines().forEach {
          if (it.contains(strings[4])) {
            shouldRead = true
            // This acts as a continue, so the marker line itself is never parsed as an attribute
            // line.
            return@forEach
          }
          if (shouldRead) {
            if (it.contains("") && !it.contains(strings[6])) {
              // Clearing the flag still lets the current line be parsed below. Scanning resumes
              // only after another marker line.
              shouldRead = false
            }
            val attributes = it.split(Regex(strings[1])).filter { attr -> attr.isNotEmpty() }

            if (attributes.size > 1)
              if (attributes[0] == strings[3]) {
                // This non-local return ends apply at the first match, so later lines are ignored.
                return VcsRoot(attributes[1])
              }
          }
        }
      }
    } catch (e: Throwable) {
      // Catching Throwable covers read failures as well. The message joins two constants around
      // the project path and the exception's message.
      Logger.b(e, "${strings[2]}${project.path}${strings[0]}${e.message}")
    }
    return VcsRoot.default
  }

  companion object {
    // String constants are stored encoded and decoded once when the class loads
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      // Uses the same chunk scheme as ProjectListProcessor, but with seven slots and its own keys
      // and masks.
      val decoded = arrayOfNulls<String>(7)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = '\u0002'.code
      var offset = -1
      var key = 63
      var lastBlock = false
      while (true) {
        offset++
        decoded[count++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = encoded[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        encoded = ""
        length = encoded.length
        chunkLength = '\u0002'.code
        offset = -1
        key = 49
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 19
          1 -> 31
          2 -> 61
          3 -> 52
          4 -> 107
          5 -> 49
          else -> 121
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
