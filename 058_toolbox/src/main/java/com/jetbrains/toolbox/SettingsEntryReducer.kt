/*
 * Filters an array inside a settings record. It drops the nodes whose string equals the source
 * installation's branch entry and writes the kept nodes under a key of a second object in the same
 * record. Both objects and both keys come from a five-entry string table, which is decoded from
 * two packed segments that each use their own XOR key.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class SettingsEntryReducer(val source: Installation) : Lambda<Unit>(1), (fR) -> Unit {
    override fun invoke(r: fR) {
        val cachedInts = ProductDescriptor.getCachedInts()
        // The array is reached through two lookups: r.a(strings[3]) gives an object, and its
        // a(strings[2]) gives the array node.
        val objectArray = asArray(castObject(r.a(strings[3])).a(strings[2]))
        // An empty array leaves the record untouched, and invoke returns without writing.
        if (!isEmptyNode(objectArray as fN)) {
            val target = castObject(r.a(strings[0]))
            val key = strings[1]
            val kept = ArrayList<fN>()
            // A node equal to the branch entry is skipped. Every other node is kept until the
            // first one is added while getCachedInts returns null, at which point the loop stops.
            // Example: nodes [a, b, c] with entry b give [a, c] when cachedInts is non-null, and
            // [a] when it is null.
            for (node in objectArray) {
                if (node.getStringOr() == source.getBranch().getEntry()) continue
                kept.add(node)
                if (cachedInts == null) break
            }
            // The filtered array is written to the object found under strings[0]. It was read from
            // the object under strings[3].
            target.a(key, createArray(kept) as fN)
            return
        }
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var index = 0
            // Two packed segments, each decoded with its own key.
            for ((packed, firstChunk, key) in listOf(Triple("", 6, 40), Triple("", 6, 48))) {
                val length = packed.length
                var chunk = firstChunk
                var pos = -1
                while (true) {
                    pos++
                    result[index++] = decode(key, mask(packed.substring(pos, pos + chunk)))
                    pos += chunk
                    if (pos >= length) {
                        break
                    }
                    chunk = packed[pos].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6e).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string table.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 85
                    1 -> 127
                    2 -> 20
                    3 -> 119
                    4 -> 110
                    5 -> 60
                    else -> 110
                }
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            return String(cs).intern()
        }
    }
}
