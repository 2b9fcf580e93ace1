/*
 * Checks one entity's key-value map against a handler built for its own id and a target value.
 * When another entity holds that value under one table key, a message goes to W7.i.c. If the file
 * path it holds under a second key exists on disk, a further message goes to W7.i.d.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class FileWarningHandler(private val ownId: String, private val targetValue: String) : (String, Map<String, String>) -> Unit {
  override fun invoke(entityId: String, values: Map<String, String>) {
    this.warnIfFileExists(entityId, values)
  }

  fun warnIfFileExists(entityId: String, values: Map<String, String>) {
    // Entities with the handler's own id never match, and neither does a map lacking the key,
    // since a missing entry reads as null.
    if (entityId != this.ownId && values[strings[2]] == this.targetValue) {
      W7.i.c(strings[7] + this.targetValue + strings[6] + entityId)
      val filePath = values[strings[1]]
      // The second message is sent only when exists() reports the file present, and it includes
      // the path read from values.
      if (File(filePath ?: "").exists()) {
        W7.i.d(strings[3] + filePath + strings[0])
      }
    }
  }

  private companion object {
    // Obfuscated string table, decoded when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(8).also { table ->
      val next = unpack("", 48, 80, table, 0)
      // Slots continue from the first unpack's result, filling the eight-entry table.
      unpack("", 2, 110, table, next)
    } as Array<String>

    // Decodes the length-prefixed chunks of the packed text into the table, starting at the given slot.
    fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var slot = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        table[slot++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
          return slot
        }
        chunkLength = packed[offset].code
      }
    }

    fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x72).toChar()
      }
      return chars
    }

    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 30
          1 -> 63
          2 -> 65
          3 -> 49
          4 -> 15
          5 -> 84
          else -> 114
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
