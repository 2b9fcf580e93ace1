/*
 * Builds an OAuthPkceClient from the repository's secret, settings file name and storage, the
 * third decoded string and the default scopes. The companion decodes its string table once, when
 * the class is loaded.
 */
package com.jetbrains.toolbox

class AccountLoader(
  private val outer: AuthTokenRepository,
) {
  suspend fun load(): OAuthPkceClient {
    return OAuthPkceClient(outer.fetchSecret(), outer.settingsFileNameOf(), strings[2], AccountDefaults.scopes, outer.storageOf)
  }
  companion object {
    // Two encoded blocks, each a sequence of length-prefixed chunks decoded with its own key.
    private val strings = run {
      val strs = Array<String>(4) { "" }
      var index = 0
      var data = ""
      var length = data.length
      // The first chunk's length comes from this value; every later length is read from the
      // character just before its chunk.
      var chunk = '/'.code
      var pos = -1
      var key = 51
      var lastBlock = false
      while (true) {
        pos++
        strs[index++] = decode(key, unmask(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          // The prefix character holds the next chunk's length; the pos++ at the top of the loop
          // steps past it.
          chunk = data[pos].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        chunk = 0x1c
        pos = -1
        key = 112
        lastBlock = true
      }
      strs
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (pos in chars.indices) {
        // The mask repeats every seven positions and is combined with the block's key.
        val mask = when (pos % 7) {
          0 -> 50
          1 -> 31
          2 -> 23
          3 -> 72
          4 -> 27
          5 -> 77
          else -> 99
        }
        chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
