/*
 * A StateProvider that offers state only for installed tools whose info carries a repository.
 * loadState hands those tools a fresh node from newObject and returns null for all others, and
 * saveState writes nothing.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class RepoResolverImpl : StateProvider {

  override fun getName(): String = strings[3]

  override fun loadState(tool: InstalledTool): Zga? {
    // Null, not an empty object, is what marks a tool without a repository.
    if (tool.getInfo().getRepository() == null) return null
    return newObject()
  }

  override fun saveState(node: Zga, tool: InstalledTool) {}

  // Obfuscated string table, decoded once from its length-prefixed blobs.
  private object strings {
    /**
     * Four slots, so the two blobs together must split into exactly four parts.
     */
    val table: Array<String> = arrayOfNulls<String>(4).also { out ->
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 10, 65), Triple("", 22, 15))) {
        var length = firstLength
        var pos = 0
        while (true) {
          out[count++] = decode(key, mask(blob.substring(pos, pos + length)))
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
          pos++
        }
      }
    }.requireNoNulls()

    operator fun get(index: Int): String = table[index]

    fun mask(part: String): CharArray {
      val cs = part.toCharArray()
      // Only one-character parts get this extra XOR; longer parts reach decode unchanged.
      if (cs.size < 2) cs[0] = (cs[0].code xor 0x34).toChar()
      return cs
    }

    fun decode(key: Int, cs: CharArray): String {
      for (j in cs.indices) {
        val salt = when (j % 7) {
          0 -> 78
          1 -> 100
          2 -> 94
          3 -> 99
          4 -> 56
          5 -> 98
          else -> 52
        }
        // Each character is XORed with the key combined with a salt that cycles every seven
        // positions, so one table can use different keys per blob.
        cs[j] = (cs[j].code xor (key xor salt)).toChar()
      }
      return String(cs).intern()
    }
  }
}
