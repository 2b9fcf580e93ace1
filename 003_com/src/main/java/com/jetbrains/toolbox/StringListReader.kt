/*
 * Reads three string lists from the repository passed in, each stored under a key taken from a
 * nine-entry companion string table. For each key, readList looks the key up and tests the node's
 * c() result. It rejects a failing or empty node by throwing through ErrorReporter, with a message
 * that holds the key and the whole repository rendered as text by NodeCodec. The table is
 * XOR-decoded from two chunked blocks when the class is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class StringListReader(private val repository: fR) {
    fun getPaths(): List<String> {
        return readList(repository, strings[8])
    }

    fun getNames(): List<String> {
        return readList(repository, strings[0])
    }

    fun getItems(): List<String> {
        return readList(repository, strings[1])
    }
    /**
     * There are two failure messages. When c() is false, table entries 7 and 3 go around the key;
     * when the array is null or empty, entries 4 and 2 do. Both messages end with the repository
     * text. Only a non-empty array is mapped, and each element is converted with asString.
     */
    private fun readList(r: fR, s: String): List<String> {
        val node = r.a(s)
        return if (!node.c()) {
            ErrorReporter.throwWrapped("${strings[7]}$s${strings[3]}${NodeCodec.instance.toText(r)}")
        } else if (node.asArrayOrEmpty().isNullOrEmpty()) {
            ErrorReporter.throwWrapped("${strings[4]}$s${strings[2]}${NodeCodec.instance.toText(r)}")
        } else {
            node.asArrayOrEmpty().map { it.asString() }
        }
    }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private lateinit var strings: Array<String>
    /**
     * Only a one-character key gets the extra XOR with 78.
     */
    private fun prepareKey(s: String): CharArray {
      val key = s.toCharArray()
      if (key.size < 2) {
        key[0] = key[0].code.xor(78).toChar()
      }
      return key
    }

    /**
     * Each char is changed in place: char XOR (seed XOR the value for index modulo 7).
     */
    private fun decrypt(i: Int, key: CharArray): String {
      for (j in key.indices) {
        key[j] = key[j].code.xor(i.xor(
            when (j % 7) {
              0 -> 120
              1 -> 38
              2 -> 68
              3 -> 1
              4 -> 116
              5 -> 13
              else -> 78
            }
        )).toChar()
      }
      return String(key).intern()
    }

    init {
      // Decodes the string table from two blocks of length-prefixed chunks
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var chunkLength = 28
      var index = -1
      var seed = 6
      var lastBlock = false
      // The first block starts with length 28 and seed 6, and the second with length 19 and seed
      // 118. The next length is always read from the char after the chunk just decoded.
      while (true) {
        index++
        decoded[count++] = decrypt(seed, prepareKey(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < data.length) {
          chunkLength = data[index].code
          continue
        }
        if (lastBlock) break
        data = ""
        chunkLength = 19
        index = -1
        seed = 118
        lastBlock = true
      }
      strings = decoded as Array<String>
    }
  }
}
