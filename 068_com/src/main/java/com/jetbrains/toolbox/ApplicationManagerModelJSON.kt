/*
 * Builds install-size info from an optional install item, and reads a remote feed item from JSON.
 * Before the feed item is read, a table of strings is recovered once at initialization by
 * unmasking length-prefixed chunks, and the first entry is used as the JSON key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallItemInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject

/**
 * A null receiver gives null. Otherwise the download size is the patches' download size, falling
 * back to the package size when patches or that size is missing.
 */
internal fun InstallItem?.generateInstallItem(): InstallItemInfo? {
  return this?.let {
    val remote = it.remoteItem
    val download = it.patches?.downloadSize ?: remote.`package`.size
    InstallItemInfo(remote, download)
  }
}

// Strings are stored packed and masked; every chunk after the first is prefixed by its length.
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
  val packed = ""
  val strings = arrayOfNulls<String>(2)
  var count = 0
  var chunkLength = 9
  var start = -1
  // The first chunk is 9 chars at indices 0 to 8. The char at index 9 gives the next length L, and
  // the loop's increment skips it, so the next chunk spans indices 10 to 10+L.
  while (true) {
    start++
    strings[count++] = unmask(66, maskSingleChar(packed.substring(start, start + chunkLength)))
    start += chunkLength
    if (start >= packed.length) break
    chunkLength = packed[start].code
  }
  strings as Array<String>
}

/**
 * Only a one-char chunk gets the extra xor, and longer chunks pass through unchanged.
 */
private fun maskSingleChar(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x13).toChar()
  }
  return chars
}

private fun unmask(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The salt depends on index mod 7, so index 7 reuses index 0's salt.
    val salt = when (index % 7) {
      0 -> 26
      1 -> 33
      2 -> 109
      3 -> 94
      4 -> 107
      5 -> 111
      else -> 19
    }
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}


/**
 * Invalid decoded items become null rather than being returned.
 */
internal fun readRemoteFeedItemJSON(obj: JsonObject): RemoteFeedItem? {
  val item = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), obj[decodedStrings[0]].toObject())
  return if (item.isValid()) item else null
}
