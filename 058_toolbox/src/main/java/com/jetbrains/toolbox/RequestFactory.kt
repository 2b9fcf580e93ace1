/*
 * Builds a JSON-like document that describes the naming state for a guard, and registers it under
 * a name from its string table. readDocument combines the preferred name from StateManager, the
 * derived and file names from ArtifactNameBuilder, and the groups from DuplicateFinder into one fR
 * object. That object holds two boolean flags, up to three optional string fields and a map from
 * each group name to its members' ids. The keys come from a companion string table decoded on
 * first use.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class RequestFactory(
    private val config: StateManager,
    private val nameBuilder: ArtifactNameBuilder,
    private val index: DuplicateFinder
) : DocumentStore {
    override fun getName(): String = strings[4]

    override fun readDocument(guard: Guard): fR? {
        val all = Guard.getCachedInts()
        val custom = config.getPreferredName()
        val document = JsonHelper.createObject(
            strings[6] to (guard.isMissing() && guard.getRaw().getLatestRef() != null),
            strings[10] to (custom != null)
        )
        // Fields whose value is null are left out rather than written as null, so readers must
        // treat a missing key as no value.
        putIfPresent(document, strings[12], custom)
        putIfPresent(document, strings[7], nameBuilder.computeLibraryName(guard))
        // buildFileName calls computeLibraryName again internally, so the derived name is computed
        // twice on each read.
        putIfPresent(document, strings[0], nameBuilder.buildFileName(guard))
        val groups = index.groupByName(guard)
        val byName = JsonHelper.newObject()
        for ((name, list) in groups.entries) {
            // The list is sized to the group, and each member adds its raw id, converted to a JSON
            // element.
            val arr = ArrayList<fN>(list.size)
            for (item in list) {
                arr.add(JsonHelper.toElement(item.getRaw().getId()))
                if (all == null) break
            }
            byName.c(name, JsonHelper.createArray(arr))
            if (all == null) break
        }
        // The group map is attached last, after the flags and the optional fields.
        document.a(strings[1], byName)
        return document
    }

    private fun putIfPresent(target: fR, key: String, value: String?) {
        if (value != null) target.a(key, value)
    }

    override fun writeDocument(document: fR, guard: Guard) {
    }

    @Suppress("UNCHECKED_CAST")
    private companion object {
        val strings: Array<String>

        init {
            // The table is stored as length-prefixed chunks in two parts, each decoded with its own key.
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 15
            var index = -1
            var key = 72
            var lastPart = false
            // Chunks are decoded in order, each length taken from the preceding character. After
            // the first part, the loop switches once to the second part with key 10 and starting
            // length 17. All thirteen slots must be filled for the cast.
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].toInt()
                    continue
                }
                if (lastPart) break
                source = ""
                length = source.length
                chunkLength = 17
                index = -1
                key = 10
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        private fun decodeChars(source: String): CharArray {
            val result = source.toCharArray()
            if (result.size < 2) {
                // The extra XOR with 109 applies only to chunks of length one.
                result[0] = (result[0].toInt() xor 109).toChar()
            }
            return result
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            for (i in 0..size-1) {
                val c = chars[i]
                // The seven position masks repeat, and each is combined with the part's key before
                // the XOR.
                val mask = when (i % 7) {
                    0 -> 118
                    1 -> 126
                    2 -> 2
                    3 -> 79
                    4 -> 70
                    5 -> 104
                    else -> 109
                }
                chars[i] = (c.toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
