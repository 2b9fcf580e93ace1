/*
 * Collects names from entries given as property maps into the caller's mutable set; invoke
 * forwards here, so an instance works as a two-argument callback, and the entry name argument is
 * unused. Each entry passes the register filter, yields a value from one of two properties cut
 * before a delimiter, and is added unless it matches a pattern. Keys, delimiters and the pattern
 * come from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox

internal class EntryCollector(private val names: MutableSet<String>) : Function2<String, Map<String, String>, Unit> {
    override fun invoke(p1: String, p2: Map<String, String>) {
        collectEntry(p1, p2)
    }

    fun collectEntry(name: String, properties: Map<String, String>) {
        if (register(properties)) {
            return
        }
        // An entry without this property adds nothing.
        val value = properties[strings[5]] ?: return
        // Values starting with this marker take the name from a second property instead; if that
        // one is missing, nothing is added.
        val cleanName = if (value.startsWith(strings[1])) {
            val otherValue = properties[strings[13]] ?: return
            otherValue.substring(0, otherValue.indexOf(strings[8]))
        } else {
            value.substring(0, value.indexOf(strings[9]))
        }
        // A new Regex is compiled per call; names matching it are dropped, and the set absorbs
        // duplicates.
        if (!Regex(strings[12]).matches(cleanName)) {
            names.add(cleanName.removeSuffix(""))
        }
    }

    // True when the entry has to be skipped.
    private fun register(properties: Map<String, String>): Boolean {
        // A missing property gives null, and the != true comparison turns that into skip as well.
        return properties[strings[2]]?.contains(strings[4]) != true
    }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed, xor-encoded chunks.
        private fun decodeStrings(): Array<String> {
            val decoded = Array(14) { "" }
            var count = 0
            // Each triple holds the encoded data, its key and the first chunk's length; every
            // later length is the char just after the previous chunk, and count continues across
            // triples, so the 14 slots must fit them all.
            for ((data, key, firstLength) in listOf(Triple("", 25, 18), Triple("", 68, 14))) {
                var chunkLength = firstLength
                var offset = -1
                while (true) {
                    // Starting at -1 lets this increment reach index 0 first and later step over
                    // each length char.
                    offset++
                    decoded[count++] = xorToString(key, prepare(data.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= data.length) {
                        break
                    }
                    chunkLength = data[offset].toInt()
                }
            }
            return decoded
        }

        private fun prepare(chunk: String): CharArray {
            val charArray = chunk.toCharArray()
            if (charArray.size < 2) {
                // One-char chunks get an extra xor before the shared pass.
                charArray[0] = (charArray[0].toInt() xor 0x13).toChar()
            }
            return charArray
        }

        private fun xorToString(keyByte: Int, charArray: CharArray): String {
            for (msgcount in charArray.indices) {
                val harina = when (msgcount % 7) {
                    0 -> 73
                    1 -> 111
                    2 -> 107
                    3 -> 60
                    4 -> 23
                    5 -> 17
                    else -> 19
                }
                // Each char is xored with the key combined with a value cycling every seven
                // positions.
                charArray[msgcount] = (charArray[msgcount].toInt() xor (keyByte xor harina)).toChar()
            }
            return String(charArray).intern()
        }
    }
}
