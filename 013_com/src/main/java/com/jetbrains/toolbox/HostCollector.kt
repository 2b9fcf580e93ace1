/*
 * Reads entries from the map and, when a mode check passes, takes a prefix of either the host
 * entry or a second entry. It adds that prefix to the caller's collected set, subject to a regex
 * check. Keys, separators and the pattern come from a fourteen-slot table decoded once from two
 * sources.
 */
package com.jetbrains.toolbox

internal class HostCollector(private val collected: MutableSet<String>) : (String, MutableMap<String, String>) -> Unit {

  override fun invoke(name: String, map: MutableMap<String, String>) {
    val release = InstalledTool.isRelease()
    val mode = map[strings[3]]
    // Without an entry the release flag decides; with one, its value has to match
    if (if (mode != null) !mode.Zb(strings[13]) else !release) return
    // A missing host entry, or a missing second entry in the branch that needs it, ends the call
    // without adding anything.
    val host = map[strings[9]] ?: return
    val url = if (host.Zb(strings[6])) {
      val value = map[strings[4]] ?: return
      value.substring(0, (value as CharSequence).Za(strings[0]))
    } else {
      host.substring(0, (host as CharSequence).Za(strings[2]))
    }
    // The regex is compiled anew on every call.
    val compiled = Regex(strings[11])

    if (!compiled.Zc(url)) {
      collected.add(url.Za("" as CharSequence))
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = Array(14) { "" }
      // The second source keeps filling from the slot where the first one stopped.
      val count = decodeAll("", 89, decoded, 0)
      decodeAll("", 16, decoded, count)
      strings = decoded
    }

    // Decodes the chunks of the source in order; the first chunk has four characters,
    // every later one is preceded by a character holding its length
    private fun decodeAll(source: String, key: Int, into: Array<String>, start: Int): Int {
      var index = start
      var length = 4
      var position = -1
      while (true) {
        position++
        into[index++] = decode(key, prepare(source.substring(position, position + length)))
        position += length
        if (position >= source.length) break
        length = source[position].toInt()
      }
      return index
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR.
        chars[0] = (chars[0].toInt() xor 0xd).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 91
          1 -> 50
          2 -> 116
          3 -> 78
          4 -> 89
          5 -> 99
          else -> 13
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
