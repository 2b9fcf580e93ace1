/*
 * A mutable tool item with pages and labels, plus a companion that orders items and fills a string
 * table used for defaults and toString. addPage and addLabel skip entries already present by
 * equality, so addPagesFrom merges without duplicates. Ordering puts enabled items first, sorted
 * by title, and the rest by newest update, then title.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant

data class ToolItem(

  val title: String,

  val version: String,
  val channel: String,
  val updated: Instant,

  val description: String = "",
  val packageName: String = "",

  var location: String = strings[14],

  val pages: MutableList<ToolboxEntry> = mutableListOf<ToolboxEntry>(),
  val labels: MutableList<RepositoryRef> = mutableListOf<RepositoryRef>(),

  var settings: fR = buildObject(),
  var enabled: Boolean = false
) {
  fun addPagesFrom(other: ToolItem) {
    // Keeps this item's order and appends only pages not already here; each check scans the list,
    // so merging costs grow with both list sizes.
    other.pages.forEach { addPage(it) }
  }

  fun reversePages() {
    pages.reverse()
  }

  fun addPage(page: ToolboxEntry) {
    if (page !in pages) pages.add(page)
  }

  fun addLabel(label: RepositoryRef) {
    if (label !in labels) labels.add(label)
  }

  // copy with its own page and label lists
  fun copy(): ToolItem =
      copy(pages = pages.toMutableList(), labels = labels.toMutableList())

  fun toSnapshot(): fR = buildObject { }

  /**
   * Joins the snapshot text, a separator from the string table, and each page's lazyProperties.
   */
  override fun toString(): String =
      "${toSnapshot().toString()}${strings[9]}${pages.map { it.lazyProperties }}"

  companion object ToolItemComparator {
    // string table, stored as xor-masked, length-prefixed chunks
    private val strings: Array<String> = decodeStrings()

    private val order: Comparator<ToolItem> = Comparator { a, b -> compareEnabledFirst(a, b) }

    /**
     * Example: 10:00 against 09:00 gives b.compareTo(a) < 0, so the newer item sorts first; equal
     * timestamps fall back to title.
     */
    fun compareByDate(a: ToolItem, b: ToolItem) =
        when {
          a.updated == b.updated -> compareByName(a = a, b = b)
          else ->
            //descending
            b.updated.compareTo(a.updated)
        }

    fun compareByName(a: ToolItem, b: ToolItem) = a.title.compareTo(b.title)

    /**
     * Example: an enabled "B" against a disabled "A" returns -1, so "B" sorts first despite its
     * title.
     */
    fun compareEnabledFirst(a: ToolItem, b: ToolItem): Int = when {
      a.enabled && b.enabled -> compareByName(a = a, b = b)
      a.enabled && !b.enabled -> -1
      !a.enabled && b.enabled -> 1
      else -> compareByDate(a = a, b = b)
    }

    /**
     * Reads chunks in sequence: the first length comes from the triple, each later length from the
     * char right after the previous chunk, and each chunk is decoded with its triple's key into
     * the next of 27 slots.
     */
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(27)
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("", 9, 28), Triple("", 11, 118))) {
        var length = firstLength
        var position = 0
        while (true) {
          table[count++] = decode(key, flipSingle(data.substring(position, position + length)))
          position += length
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * A chunk of one char gets an extra xor before the shared decode step.
     */
    private fun flipSingle(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3d).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with the key combined with a mask that repeats every seven positions; the
     * result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 64
          1 -> 71
          2 -> 12
          3 -> 105
          4 -> 43
          5 -> 118
          else -> 61
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
