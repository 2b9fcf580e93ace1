/*
 * Rewrites the settings entries filed under one name from a list of config objects. invoke first
 * removes the existing entry for name. Then, for each element, it reads a nested object under a
 * decoded key. When that object is not empty, it adds an entry built from two of its string
 * fields, marked local and tagged with name as env.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ

private class EntryWriter(
  private val itemManager: ItemManager,
  private val name: String,
  private val entries: fQ
) : (SettingsStore) -> Unit {

  override fun invoke(settings: SettingsStore) {
    val start = ProductDescriptor.flags()

    // Removing first means an element whose nested object is empty leaves nothing under name, so
    // no stale entry is kept.
    settings.removeEntry(name)

    for (k in entries) {
      k.asObject().also { config ->
        config.a(strings[1]).asObject().also { params ->
          if (!params.isEmpty()) {
            settings.addEntry(
              url = (params.a(strings[3]).getString()),
              user = (params.a(strings[2]).getString()),
              local = true,
              env = name,
            )
          }
        }
      }

      // A null result from ProductDescriptor.flags() ends the loop after the first element.
      if (start == null) {
        return
      }
    }
  }

  companion object {
    private val strings = buildStrings()

    // Unpacks two length-prefixed tables of encoded strings, each with its own key
    private fun buildStrings(): Array<String> {
      val tokens = arrayOfNulls<String>(4)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunkLength = '\u000c'.code
      var offset = -1
      var key = 5
      var secondPart = false
      while (true) {
        offset++
        tokens[count++] = decodeString(key, toXorChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = packed[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        // Second pass: offset is reset and the key becomes 26, with a first chunk of 14 chars. The
        // first pass used key 5 and 12 chars. secondPart stops the loop once this pass runs out.
        // The 4 slots of tokens are filled across both passes through count.
        packed = ""
        length = packed.length
        chunkLength = '\u000e'.code
        offset = -1
        key = 26
        secondPart = true
      }

      @Suppress("UNCHECKED_CAST")
      return tokens as Array<String>
    }

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0x38).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        val key = index xor when (i % 7) {
          0 -> 106
          1 -> 95
          2 -> 91
          3 -> 67
          4 -> 16
          5 -> 71
          else -> 56
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
