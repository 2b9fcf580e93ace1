/*
 * Reads fields from a wrapped root node using lookup keys that the companion decodes once into an
 * array. The getters fetch a name and a nested home string, and resolvePaths rewrites each string
 * from an array. withOverrides returns a new instance over the same root, and the overrides map is
 * only handed back by getOverrides.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PathMappings(private val root: fR, private val overrides: Map<String, String>) {
  companion object {
    // Lookup keys are stored encoded: each blob is a run of segments, every segment after the first prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val keys: Array<String> = run {
      val decoded = arrayOfNulls<String>(11)
      var index = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 30
      var position = -1
      var key = 25
      var secondBlob = false
      // Each pass decodes one segment; a following character's code gives the next segment's
      // length, and position++ skips it. Once the first blob ends, the loop switches to the second
      // blob's key and first length, then stops, so the two blobs together must fill all 11 slots.
      while (true) {
        position++
        decoded[index++] = decrypt(key, blob.substring(position, position + segmentLength).encrypted())
        position += segmentLength
        if (position < length) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        secondBlob = true
        blob = ""
        length = blob.length
        segmentLength = 9
        position = -1
        key = 19
      }
      decoded as Array<String>
    }

    /**
     * Only a one-character segment changes: its single char is XORed with 0x0f.
     */
    private fun String.encrypted(): CharArray {
      val decrypted = this.toCharArray()
      if (decrypted.size < 2) {
        decrypted[0] = (decrypted[0].code xor 0x0f).toChar()
      }
      return decrypted
    }

    /**
     * With key 25, index 0 XORs by 25 xor 45 = 52.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 45
          1 -> 50
          2 -> 1
          3 -> 95
          4 -> 43
          5 -> 41
          else -> 15
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  val name get() = this.root.a(keys[6]).readString("")
  val home get() = this.root.a(keys[2]).toObject().a(keys[1]).getString()
  /**
   * keys[5] is replaced with the canonical home directory first, then keys[3] with the caller's
   * home.
   */
  fun resolvePaths(home: String) = this.root.a(keys[9]).toArray()
    .map { path -> path.getString().replace(keys[5], AppPaths.homeDir.canonicalPath).replace(keys[3], home) }

  fun getOverrides(): Map<String, String> {
    return this.overrides
  }

  fun withOverrides(override: Pair<String, String>): PathMappings {
    return PathMappings(this.root, overrides + override)
  }
}
