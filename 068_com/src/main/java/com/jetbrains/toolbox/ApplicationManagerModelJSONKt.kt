/*
 * Builds install-info values from install items and decodes remote feed items from JSON, returning
 * null for feed items that fail their own validity check. The feed field key comes from a private
 * string table that is decoded once at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallItemInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject

fun generateInstallItem(item: InstallItem?): InstallItemInfo? {
    if (item == null) return null
    val patches = item.patches
    val remoteItem = item.remoteItem
    // Without patches, the download size falls back to the full package size of the remote item.
    val downloadSize = patches?.downloadSize ?: remoteItem.`package`.size
    return InstallItemInfo(remoteItem, downloadSize)
}

fun readRemoteFeedItemJSON(obj: JsonObject): RemoteFeedItem? {
    // The field is looked up by a key from the string table and converted with toObject before
    // decoding.
    val item = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), obj.get(strings[1]).toObject())
    return if (!item.isValid()) null else item
}

// Encoded string table, decoded when the file class is loaded
private val strings: Array<String> = run {
    val table = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunk = 3
    var pos = -1
    // Chunks are read in sequence: the first has a fixed length, and each later chunk is preceded
    // by one character whose code gives its length, which the next pos++ skips.
    while (true) {
        pos++
        table[index++] = decodeChars(47, maskChars(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = encoded[pos].code
    }
    table
}

private fun maskChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character chunks get one extra XOR before the positional pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x33).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt depends on the position modulo 7, so the XOR pattern repeats every seven
        // characters.
        val salt = when (i % 7) {
            0 -> 20
            1 -> 16
            2 -> 55
            3 -> 85
            4 -> 17
            5 -> 105
            else -> 51
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
