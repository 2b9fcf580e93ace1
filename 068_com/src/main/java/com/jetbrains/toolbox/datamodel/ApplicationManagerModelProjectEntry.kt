/*
 * Builds an ApplicationManagerModelProjectEntry from a Project. Its key is a table string followed
 * by the full path, and it also holds a ProjectJson snapshot of the project fields and the
 * project's open items. The default open item is the last one matching the project's default
 * application and channel. Failing that it is the first open item's key, and then an empty string.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

fun fromProject(project: Project): ApplicationManagerModelProjectEntry =
  ApplicationManagerModelProjectEntry(
    STRINGS[1] + project.fullPath,
    ApplicationManagerModelProjectEntry.ProjectJson(
      project.name, project.fullPath, project.favorite, project.displayPath,
      project.lastModified.toEpochMilli(), project.vcsInfo, project.lightIconUrl, project.darkIconUrl, project.type
    ),
    project.openItems(), project.openItems().findLast {
      it.applicationType == project.defaultOpenItemKey.applicationId &&
        it.channelId == project.defaultOpenItemKey.channelId
    }?.key ?: (project.openItems().firstOrNull()?.key ?: "")
  )

// Encrypted string table, decoded when the file class is loaded
@Suppress("UNCHECKED_CAST")
private val STRINGS: Array<String> = run {
  val table = arrayOfNulls<String>(2)
  var count = 0
  val data = ""
  val length = data.length
  var chunkLength = 7
  var pos = -1
  while (true) {
    pos++
    table[count++] = decrypt(45, charsOf(data.substring(pos, pos + chunkLength)))
    pos += chunkLength
    // The loop ends once the position reaches the end of the data; otherwise the char there gives
    // the next chunk's length.
    if (pos >= length) break
    // each following chunk is preceded by its length
    chunkLength = data[pos].code
  }
  table as Array<String>
}

private fun charsOf(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x66).toChar()
  }
  return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 82
      1 -> 113
      2 -> 17
      3 -> 55
      4 -> 31
      5 -> 108
      else -> 102
    }
    // With key 45, index 0 uses 45 xor 82 = 127.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
