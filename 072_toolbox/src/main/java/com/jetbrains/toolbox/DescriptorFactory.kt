/*
 * Builds, and later reads back, the attribute map behind an AppContext for an artifact file.
 * createDescriptor fills a Collections object with fixed entries, the artifact's digest, the value
 * and the token. It then adds entries that depend on whether a token is present. Finally it wraps
 * the map with the artifact's parent directory and a name from joinWithPrefix. extractPath and
 * extractValue look entries up under the shared optionKey and valueKey properties, so those keys
 * must hold the same values when a descriptor is written and when it is read.
 */
package com.jetbrains.toolbox

import java.io.File

object DescriptorFactory {
    private val strings = decodeStrings()

    fun createDescriptor(artifact: File, value: String, token: String, prefixedName: String?, prefix: String): AppContext {
        val attrs = Collections.objectOf(
            strings[16] to strings[17],
            strings[30] to strings[18],
        )
        if (token.isNotEmpty()) {
            attrs.a(strings[36], Collections.arrayOf(Collections.toElement(strings[9]), Collections.toElement(token)))
        }
        val r = Collections.objectOf(
            strings[7] to value,
            strings[5] to value,
            strings[35] to addPrefix(value),
            strings[19] to prefix,
            strings[13] to strings[37],
            strings[12] to attrs,
            strings[2] to FileUtils.fileDigest(artifact),
            valueKey to token,
        )
        // An empty token leaves pfx empty. A non-empty token is wrapped between two table strings
        // and then appended to prefix for the entry below.
        val pfx = if (token.isEmpty()) "" else "${strings[31]}$token${strings[27]}"
        r.a(strings[32], prefix + pfx)
        if (pfx.isEmpty()) {
            r.a(strings[20], "${strings[10]}$prefix")
        }
        // This entry is always written when a token is present, and without a token only while
        // AppContext.sharedValues is null.
        if (pfx.isNotEmpty() || AppContext.sharedValues == null) {
            r.a(strings[26], strings[8] + prefix.replace(strings[33], strings[21]) + pfx)
        }
        r.a(strings[1], strings[28])
        r.c(strings[4], attrs)
        r.a(strings[0], FileUtils.fileDigest(artifact))
        // The optionKey entry exists only when prefixedName is given, which is the entry
        // extractPath looks up.
        if (prefixedName != null) {
            r.a(optionKey, prefixedName)
        }
        return AppContext.create(r, artifact.parent, joinWithPrefix(token, prefixedName), null)
    }

    fun extractPath(o: AppContext): String? {
        val m = o.rawData()
        val key = optionKey
        return m.a(key)?.let(Collections::getString)
    }

    fun extractValue(o: AppContext): String {
        return Collections.getStringSafe(o.rawData().a(valueKey), "")
    }

    fun hasPrefix(name: String) = name.startsWith(pathPrefix)

    fun addPrefix(name: String) = pathPrefix + name

    /**
     * For example, token "1" with prefixedName "a" gives "a1". With no prefixedName, the token is
     * used as is, and an empty token falls back to a table string.
     */
    fun joinWithPrefix(token: String, prefixedName: String?): String {
        return if (prefixedName != null) {
            prefixedName + token
        } else {
            token.ifEmpty { strings[14] }
        }
    }

    // Decodes the string table: each block holds length-prefixed entries XOR-ed with its own key.
    private fun decodeStrings(): Array<String> {
        val out = arrayOfNulls<String>(38)
        val count = decodeBlock("", 8, 111, out, 0)
        decodeBlock("", 9, 9, out, count)
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

    private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            out[count++] = decode(key, unmask(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x10).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        val table = intArrayOf(126, 45, 10, 33, 1, 77, 16)
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
