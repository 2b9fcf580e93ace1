package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.Project

internal class RecentProjectMapper {
  fun projectKey(project: Project): String = "${strings[2]}${project.fullPath}"

  fun createRecentProject(project: Project, theme: Theme): ProjectEntry {
    val fullCddRoute = project.routes.findLast {
      it.host == project.currentRoute.host && it.user == project.currentRoute.user
    }
    // Falls back to the first route when no route matches or the matching one has no path
    val connectedRoute = fullCddRoute?.path ?: project.routes.firstOrNull()?.path

    return ProjectEntry(
      projectKey = projectKey(project),
      value = RecentProject(
        id = project.id,
        fullPath = project.fullPath,
        favorite = project.favorite,
        displayPath = project.displayPath,
        lastModified = project.lastModified.toEpochMilli(),
        vcsInfo = project.vcsInfo,
        iconUrl = project.iconUrl(theme)
      ),
      route = project.routes,
      connectedRoute = connectedRoute ?: ""
    )
  }

  private companion object {
    val strings: Array<String> = (decodeChunks("", 7, 72) + decodeChunks("", 8, 78)).toTypedArray()
  }
}

/**
 * Decodes a run of chunks; every chunk after the first is preceded by a character holding its length.
 */
private fun decodeChunks(encoded: String, firstWidth: Int, xorKey: Int): List<String> {
  val result = mutableListOf<String>()
  var index = 0
  var width = firstWidth
  while (true) {
    val encodedPart = encoded.substring(index, index + width)
    result.add(decodeString(xorKey, encodedPart.toXorChars()))
    index += width
    if (index < encoded.length) {
      width = encoded[index].code
      index++
    } else {
      break
    }
  }
  return result
}

/**
 * Single-character chunks are additionally xored with a fixed value.
 */
private fun String.toXorChars() = toCharArray().also {
  if (it.size < 2) {
    it[0] = (it[0].code xor 0x34).toChar()
  }
}

private fun decodeString(scan: Int, chars: CharArray): String {
  for (index in chars.indices) {
    chars[index] = when (index % 7) {
      0 -> 12
      1 -> 45
      2 -> 7
      3 -> 125
      4 -> 87
      5 -> 47
      else -> 52
    }.let { mask -> (chars[index].code xor (scan xor mask)).toChar() }
  }

  return String(chars).intern()
}
