/*
 * Reads required string lists from the JSON object given at construction. Each public reader
 * passes its own fixed key to readList. readList fails through ErrorThrower when the value does
 * not pass the c() check or is null or empty, and otherwise copies each element's string into a
 * new list.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/**
 * Reads string lists stored under fixed keys of a JSON object.
 */
class ConfigListReader(private val root: fR) {

    /**
     * The three readers differ only in the key they look up, and every call reads the root again,
     * so nothing is cached.
     */
    fun readTargetNames(): List<String> = readList(root, strings[0])
    fun readAliases(): List<String> = readList(root, strings[7])
    fun readDefaults(): List<String> = readList(root, strings[1])

    private fun readList(r: fR, s: String): List<String> {
        val sharedValues = ChannelInfo2.getSharedValues()
        val n: fN = r.a(s)
        // Both error messages include the key and the whole serialized root, so the message grows
        // with the size of the object.
        if (!n.c()) ErrorThrower.throwWrapped(strings[2] + s + strings[8] + TreeSerializer.serialize(r))
        if (isNullOrEmpty(toArray(n))) ErrorThrower.throwWrapped(strings[6] + s + strings[5] + TreeSerializer.serialize(r))

        val iterable = toArray(n)
        // The list is presized to the array's size when the array is a Collection, and to 10
        // otherwise.
        val collection = ArrayList<String>(if (iterable is Collection<*>) iterable.size else 10)

        // This loop variable n shadows the node n above, and each element is converted by
        // getString.
        for (n in iterable) {
            collection.add(getString(n))
            if (sharedValues == null) break
        }
        return collection
    }

    private companion object {
        // Decodes the class's string table, which is stored in two encoded segments.
        private val strings: Array<String> = run {
            // Nine strings are decoded here: the first segment uses key 16 and the second uses key
            // 72.
            val result = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 23
            var offset = -1
            outer@ while (true) {
                var key = 16
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var lastSegment = false
                while (true) {
                    result[count++] = decode(key, prepare(chunk))
                    offset += chunkLength
                    if (offset < length) {
                        chunkLength = data[offset].code
                        if (!lastSegment) continue@outer
                    } else {
                        if (lastSegment) break@outer
                        data = ""
                        length = data.length
                        chunkLength = 28
                        offset = -1
                    }
                    key = 72
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    lastSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = result as Array<String>
            decoded
        }

        /**
         * Uses the same scheme as other tables, but with this class's own XOR constants.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 27
                    1 -> 7
                    2 -> 54
                    3 -> 29
                    4 -> 73
                    5 -> 39
                    else -> 60
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
