/*
 * Selects installed tools whose patterns occur in a given string, and takes the host part out of a
 * URI string. filterByHost reads each tool's pattern nodes through getStringOrDefault and keeps
 * the tool on the first case-insensitive substring hit. extractHost parses the trimmed input with
 * java.net.URI and routes parse failures to throwWrapped, with a message built from this file's
 * string table.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import java.net.URI

// Strings used by this file, decoded from their encrypted form on first use.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = data.length
    var chunk = 4
    var key = 67
    var pos = -1
    var secondPart = false
    // After the first chunk, each chunk's length is read from the character just before it. When
    // one data string runs out, the loop switches once to a second data string with its own
    // starting length and key, then stops after that one is used up.
    while (true) {
        pos++
        table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = data[pos].code
            continue
        }
        if (secondPart) {
            break
        }
        data = ""
        length = data.length
        chunk = 24
        key = 105
        pos = -1
        secondPart = true
    }
    table as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Each character is XORed with the key combined with a mask chosen by position modulo 7,
        // so indexes 0 and 7 share a mask; the finished string is interned.
        val mask = when (index % 7) {
            0 -> 83
            1 -> 109
            2 -> 70
            3 -> 57
            4 -> 114
            5 -> 6
            else -> 87
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class HostUtils private constructor() {
    fun filterByHost(list: List<InstalledTool>, s: String): List<InstalledTool> {
        val arrayList = ArrayList<InstalledTool>()
        for (next in list) {
            val nodes: MutableList<ZgR> = next.info.patterns()
            // A tool with no pattern nodes is never kept, and the first matching pattern ends the
            // scan for that tool. The result keeps the input order.
            val matches = if (nodes.isEmpty()) false else {
                var containsMatch = false
                for (baseNode in nodes) {
                    if (s.contains(getStringOrDefault(baseNode), ignoreCase = true)) {
                        containsMatch = true
                        break
                    }
                }
                containsMatch
            }
            if (matches) {
                arrayList.add(next)
            }
        }
        return arrayList
    }

    fun extractHost(s: String): String {
        val str = strings[4]
        // Whitespace is trimmed before parsing, and any Throwable from the constructor is passed
        // on as the cause, together with its message.
        val uri = try {
            URI(s.trim())
        } catch (e: Throwable) {
            throwWrapped(str + strings[5] + e.message, e)
        }
        return uri.host.split("")[0]
    }
}
