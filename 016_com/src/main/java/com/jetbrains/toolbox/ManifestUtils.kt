/*
 * Reads a document from bytes and keeps only the entries whose version ranges admit a fixed
 * supported version, keyed by a string field of each entry. parseEntries calls hasNewerEntry for
 * each entry, and matchesSpec later checks incoming values against the ValueWrapper values it
 * produced. A spec can be an exact value, an alias group, an inline list split on "|", a reference
 * to a named list in the entry, or a pattern. Every key and literal comes from a string table
 * decoded once when the companion object loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.time.Duration
import java.util.LinkedHashMap

class ManifestUtils private constructor() {
    /**
     * A repeated key replaces the earlier value but keeps its first position, since LinkedHashMap
     * keeps insertion order.
     */
    fun parseEntries(bytes: ByteArray): Map<String, ValueWrapper> {
        val r = FileUtils.readDocument(bytes, strings[41])
        val map: MutableMap<String, ValueWrapper> = LinkedHashMap()
        for (m in asArrayOrNew(r.a(strings[38]))) {
            val o: fR = asObjectOrNew(m)
            if (hasNewerEntry(asArrayOrNew(o.a(strings[18])))) {
                val digest = getString(o.a(strings[35]))
                val manifestEntry = ValueWrapper(asObjectOrNew(o.a(strings[33])))
                map[digest] = manifestEntry
            }
        }
        return map
    }

    /**
     * Returns true at the first entry whose lower version L is at most the supported version S and
     * whose upper version U is at least S, so L ≤ S ≤ U passes; an entry where entry.d(...) is
     * false needs only L ≤ S, and an empty array gives false.
     */
    fun hasNewerEntry(entries: fQ): Boolean {
        val supportedInstalledAppVersion = VersionNumber(strings[34])
        for (m in entries) {
            val entry: fR = asObjectOrNew(m)
            val minetestVersion = VersionNumber(getString(entry.a(strings[40])))
            if (supportedInstalledAppVersion < minetestVersion) continue
            if (!entry.d(strings[1]) || VersionNumber(getString(entry.a(strings[5]))) >= supportedInstalledAppVersion) return true
        }
        return false
    }

    fun matchesSpec(manifestEntry: ValueWrapper, incomingValue: String): Boolean {
        // These two values match any entry, and an entry with no specs matches any value.
        if (incomingValue == strings[32] || incomingValue == strings[0]) return true
        val specs: fQ = asArrayOrNew(manifestEntry.value.a(strings[24]))
        if (isEmptyNode(specs)) return true
        for (node in specs) {
            val spec = getString(node)
            if (incomingValue == spec) return true
            // Alias specs return at once, so specs listed after them are never tried.
            if (spec == strings[29]) return incomingValue == strings[19] || incomingValue == strings[21]
            if (spec == strings[28]) return incomingValue == strings[42] || incomingValue == strings[36]
            // For this prefix followed by "a|b" and one closing character, the parts are "a" and
            // "b".
            if (spec.startsWith(strings[27])) {
                // values listed between a six-character prefix and the closing character
                for (part in spec.substring(6, spec.length - 1).split("|")) {
                    if (incomingValue == part) return true
                }
            } else if (!spec.contains(strings[13])) {
                // the spec may refer to a named list elsewhere in the entry
                val candidates: fQ = if (spec.startsWith(strings[23])) {
                    // The list name is the spec after its first five characters; the next branch
                    // takes the text between six leading characters and the last one.
                    asArrayOrNew(asObjectOrNew(manifestEntry.value.a(strings[4])).a(spec.drop(5)))
                } else if (spec.startsWith(strings[10])) {
                    asArrayOrNew(asObjectOrNew(manifestEntry.value.a(strings[37])).a(spec.substring(6, spec.length - 1)))
                } else {
                    // Any other spec gives an empty list and matches nothing, so the loop moves
                    // on.
                    newNodeList()
                }
                for (candidate in candidates) {
                    val value = getString(candidate)
                    if (incomingValue == value) return true
                    // containsMatchIn accepts a match anywhere in the incoming value, not only the
                    // whole of it.
                    if (value.contains(strings[9]) &&
                        Regex(value.replace(strings[9], strings[20])).containsMatchIn(incomingValue)
                    ) return true
                }
            } else if (Regex(spec.replace(strings[9], strings[12])).containsMatchIn(incomingValue)) {
                // Specs containing strings[13] are used as patterns directly, with strings[9]
                // replaced by strings[12] rather than strings[20].
                return true
            }
        }
        return false
    }

    /**
     * Branches are tested in order: 90 minutes gives strings[3], 8 hours gives strings[30] and 3
     * days gives strings[26]; a negative duration of several minutes falls into the
     * under-ten-minutes bucket.
     */
    fun formatDuration(duration: Duration): String = when {
        duration.toMinutes() == 0L -> strings[7]
        duration.toMinutes() < 10L -> strings[16]
        duration.toHours() < 6L -> strings[3]
        duration.toDays() == 0L -> strings[30]
        duration.toDays() < 7L -> strings[26]
        else -> strings[8]
    }

    fun formatNumber(d: Double): String = String.format(strings[14], d)

    companion object {
        // Every index used above depends on the order in which decodeStrings fills this table.
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two length-prefixed sources, each decoded with its own key
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(44)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\n'.code
            var index = -1
            var key = 46
            var secondPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondPart) break
                encoded = ""
                length = encoded.length
                chunkLength = '\u0004'.code
                index = -1
                key = 120
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Only one-character chunks get this extra xor before decode.
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        // The mask repeats every seven characters, so position 8 uses 5 like position 1.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 3
                    1 -> 5
                    2 -> 33
                    3 -> 45
                    4 -> 63
                    5 -> 11
                    else -> 12
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
