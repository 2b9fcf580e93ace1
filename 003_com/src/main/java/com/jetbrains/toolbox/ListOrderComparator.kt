/*
 * Sorts installed apps by where each app's key appears in an order list read from the registry's
 * config, with a companion that decodes the name of that list when the class loads. compare
 * fetches the list again on every call, maps both apps to keys through the registry, and falls
 * back to InstalledApp.COMPARATOR only when neither key is listed.
 */
package com.jetbrains.toolbox

import java.util.Comparator

// Orders apps by their position in the configured list; pairs missing from it use the default order.
internal class ListOrderComparator(private val registry: Registry) : Comparator<InstalledApp> {
  override fun compare(first: InstalledApp, second: InstalledApp): Int {
    val order = registry.config().a(strings[0]).map { it.asString() }
    val firstKey = registry.keyOf(first)
    val secondKey = registry.keyOf(second)
    if (firstKey == secondKey) return 0

    val firstIndex = order.indexOf(firstKey)
    val secondIndex = order.indexOf(secondKey)
    // This case is checked first so the index arithmetic below never sees two -1 values.
    if (firstIndex < 0 && secondIndex < 0) {
      return InstalledApp.COMPARATOR.compare(first, second)
    }
    // An unlisted app sorts after listed ones: first absent (-1) and second at 3 gives 3 - (-1) =
    // 4, so first goes later; both listed at 1 and 4 gives -3, so first goes earlier.
    return if (firstIndex < 0 || secondIndex < 0) secondIndex - firstIndex else firstIndex - secondIndex
  }

  companion object {
    // Strings are stored XOR-encoded and decoded once when the class loads.
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = 6
      var offset = -1
      while (true) {
        // Steps past the length char ahead of each chunk; the first chunk's length is fixed, and
        // later ones come from that char.
        offset++
        decoded[count++] = decode(104, prepare(packed.substring(offset, offset + chunk)))
        offset += chunk
        if (offset >= length) break
        chunk = packed[offset].code
      }
      strings = decoded as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-char chunks get this extra XOR; longer chunks pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x18).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 6
          1 -> 4
          2 -> 100
          3 -> 95
          4 -> 32
          5 -> 106
          else -> 24
        }
        // Each char is XORed with key xor a mask picked by index % 7; index 9 uses mask 100, so
        // with key 104 that char is XORed with 12.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
