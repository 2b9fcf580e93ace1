package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.ProjectRecord
import kotlin.b.pO

class RecentProjectFactory {

  private companion object {
    // Encoded string table, decoded once when the class is loaded
    val strings: Array<String>

    init {
      val table = ArrayList<String>()
      decodeSegment("", 7, 109, table)
      decodeSegment("", 5, 93, table)
      strings = table.toTypedArray()
    }

    // Splits the data into chunks, each next chunk's length stored in the char that follows the previous one
    fun decodeSegment(data: String, firstLength: Int, key: Int, table: MutableList<String>) {
      var chunkLength = firstLength
      var pos = -1
      while (true) {
        pos++
        table.add(decode(key, prepare(data.substring(pos, pos + chunkLength))))
        pos += chunkLength
        if (pos >= data.length) return
        chunkLength = data[pos].code
      }
    }

    fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1a).toChar()
      }
      return chars
    }

    fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 69
          1 -> 15
          2 -> 122
          3 -> 91
          4 -> 24
          5 -> 53
          else -> 26
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun getProjectPath(project: ProjectRecord): String {
    val prefix = strings[3]
    val path = project.path
    return (prefix + path)
  }

  fun createEntry(project: ProjectRecord, activeTheme: Theme): ProjectEntry {
    // Prefer the last item matching the project's current tool and channel, else the first item
    val toolboxItem = project.items.lastOrNull {
      it.toolId == project.state.toolId && it.channelId == project.state.channelId
    }
    val itemName: String = toolboxItem?.name ?: pO.e(project.items)?.name ?: ""
    val entry = ProjectEntry(getProjectPath(project), RecentProject(project.name, project.path, project.expanded, project.key, project
        .lastModified.toEpochMilli(), project.infos, project.iconFor(activeTheme)), project.items, itemName)
    return entry
  }
}
