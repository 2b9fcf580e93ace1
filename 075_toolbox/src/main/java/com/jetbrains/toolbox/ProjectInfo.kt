package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.util.Comparator

/**
 * A descriptor class representing a single project.
 *
 * [timestamp] Timestamp of this project.
 * [items] The product entries of this project.
 * [links] The VCS links associated with this project.
 * [icon] The node associated with this project.
 * [open] Whether this project is marked as opened.
 */
data class ProjectInfo(
    val id: String,
    val name: String,
    val path: String,
    val url: String,
    val timestamp: Instant,
    val items: MutableList<ProductEntry2> = mutableListOf(),
    val links: MutableList<VcsRepository> = mutableListOf(),
    var icon: fR = JsonUtils.buildObject(),
    var open: Boolean = false
) {

  /**
   * Builds a node from this project's data.
   */
  fun loadIcon(): fR = JsonUtils.buildObject(ProjectIconLoader(this))

  fun clearItems() = items.clear()
  fun addItem(entry: ProductEntry2) {
    if (!items.contains(entry)) items.add(entry)
  }

  fun addProjects(other: ProjectInfo) {
    other.items.forEach(::addItem)
  }

  fun addLink(link: VcsRepository) {
    if (!links.contains(link)) links.add(link)
  }

  override fun toString(): String =
      "${loadIcon()}${STRINGS[14]}${items.map { e -> e.properties }}"

  fun copy(): ProjectInfo = copy(items = items.toMutableList(), links = links.toMutableList())

  companion object {
    // Encoded string table, decoded when the class is loaded.
    private val STRINGS: Array<String?> = decodeStrings()

    private val COMPARATOR: Comparator<ProjectInfo> = ProjectInfoComparator

    private fun decodeStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(21)
      var count = 0
      var data = ""
      var key = 30
      var length = 5
      var pos = 0
      while (true) {
        strings[count++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos < data.length) {
          length = data[pos].toInt()
          pos++
        } else if (key == 30) {
          // second block of the table
          data = ""
          key = 85
          length = 11
          pos = 0
        } else {
          return strings
        }
      }
    }

    private fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x52).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mix = when (index % 7) {
          0 -> 12
          1 -> 90
          2 -> 125
          3 -> 69
          4 -> 23
          5 -> 101
          else -> 82
        }
        chars[index] = (chars[index].toInt() xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
