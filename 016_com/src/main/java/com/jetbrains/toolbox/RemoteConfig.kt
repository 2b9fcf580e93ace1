/*
 * Exposes typed values read from an fR node, recomputed on every read because each property is a
 * getter with no backing field. The keys come from a string table that the companion object
 * decodes once, when the class loads. products wraps each array entry in an EnvironmentResolver
 * that is handed the current labels. withLabels makes a copy over the same node, and details
 * builds a VmOptionsSettings or returns null.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

// Typed view over a remote configuration node
class RemoteConfig(private val json: fR, val labels: Map<String, String> = emptyMap()) {
  val title: String get() = json.a(strings[15]).string("")
  val isAutoUpdate: Boolean get() = json.a(strings[4]).bool(true)
  val isExpired: Boolean get() = json.a(strings[3]).obj().a(strings[6]).bool()
  val url: String get() = json.a(strings[11]).obj().a(strings[14]).string("")
  val isPublic: Boolean get() = json.a(strings[0]).bool(true)

  val products: List<EnvironmentResolver> get() =
    json.a(strings[13]).array().map { EnvironmentResolver(it.entryNode(), labels) }

  /**
   * The copy shares the node; with Map plus a Pair, a label key that is already present takes the
   * new value.
   */
  fun withLabels(x: Pair<String, String>) = RemoteConfig(json, labels + x)

  val details: VmOptionsSettings? get() {
    val node = json.a(strings[16]).obj()
    // An empty node gives null, not a VmOptionsSettings holding empty lists.
    if (node.isEmpty) return null
    // Empty strings are filtered out, so either list can be shorter than its array or empty.
    val cmds = node.a(strings[1]).array().map { it.obj().a(strings[17]).string() }.filter { it.isNotEmpty() }
    val un = node.a(strings[10]).array().map { it.obj().a(strings[12]).string() }.filter { it.isNotEmpty() }
    return VmOptionsSettings(
        cmds,
        un,
        node.a(strings[9]).string(),
        node.a(strings[2]).string()
    )
  }

  private companion object {
    // Encoded string table, unpacked when the class is loaded
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(18).also {
      // unpack returns the next free index, so the second block fills the table from where the
      // first stopped.
      val next = unpack("", 8, 13, it, 0)
      unpack("", 8, 45, it, next)
    } as Array<String>

    // A block holds its entries back to back: the first has the given length,
    // every later one is preceded by a char holding its length
    fun unpack(block: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        // With a first length of 3, entry one is chars 0..2; if the char at 3 has code 2, entry
        // two is chars 4..5, pos becomes 6 and the loop ends for a 6-char block.
        into[index++] = decode(key, block.substring(pos, pos + length))
        pos += length
        if (pos >= block.length) break
        length = block[pos].code
        pos++
      }
      return index
    }

    fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-char entry gets an extra xor with 0x34 before the loop xors it again.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x34).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 4
          1 -> 89
          2 -> 118
          3 -> 3
          4 -> 62
          5 -> 49
          else -> 52
        }
        // At i = 8, 8 % 7 is 1, so the mask is 89; with key 13 the char is xored with 13 xor 89 =
        // 84.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
