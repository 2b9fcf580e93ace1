/*
 * Converts PackageInfo values to and from a three-element form whose elements are lists, each read
 * through an I5(J7.b) wrapper. serialize hands the work to PackageInfo.write between calls to
 * encoder.b and the composite's a. deserialize fills seen, previous and next in element order 0,
 * 1, 2, ORing 0b1, 0b10 and 0b100 into index for each one read. It then passes index and the three
 * lists to PackageInfo's constructor. The descriptor, and the decoded table that supplies its
 * names, are built once in init before any call.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.I5
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object TripleListsSerializer : Ju<PackageInfo> {
    override val descriptor: Im
    init {
        val strings: Array<String> = decodeStrings()
        // The count 3 matches the three a(...) calls, which register table entries 2, 6 and 5 as
        // elements 0, 1 and 2.
        descriptor = JQ(strings[4], this, 3).apply {
            a(strings[2], false)
            a(strings[6], false)
            a(strings[5], false)
        }
    }

    override fun serialize(encoder: I1, value: PackageInfo) {
        val desc = descriptor
        val composite = encoder.b(desc)
        PackageInfo.write(value, composite, desc)
        composite.a(desc)
    }

    override fun deserialize(decoder: IZ): PackageInfo {
        val desc = descriptor
        var index = 0
        var seen: List<Any?>? = null
        var previous: List<Any?>? = null
        val settings = Item.baseSettings()
        var next: List<Any?>? = null
        val input = decoder.e(desc)
        // The settings array being null or not decides how the element loop goes on
        var decodeByIndex = true
        // Direct path: all three lists are read by index, and Int.MAX_VALUE sets every presence
        // bit at once.
        if (input.b()) {
            seen = input.a(desc, 0, I5(J7.b)) as List<Any?>?
            previous = input.a(desc, 1, I5(J7.b)) as List<Any?>?
            next = input.a(desc, 2, I5(J7.b)) as List<Any?>?
            index = Int.MAX_VALUE
            if (settings != null) {
                decodeByIndex = false
            }
        }
        if (decodeByIndex) {
            loop@ while (true) {
                val elementIndex = input.b(desc)
                // Kotlin's when has no fall-through, so this flag carries the step from element 0
                // to element 1 when settings is null.
                var decodePrevious = false
                when (elementIndex) {
                    -1 -> break@loop
                    0 -> {
                        // In the loop, each read passes the list held so far as the last argument,
                        // unlike the direct reads above.
                        seen = input.a(desc, 0, I5(J7.b), seen) as List<Any?>?
                        index = index or 0b1
                        // With settings non-null each pass reads a single element and the loop
                        // continues until -1.
                        if (settings != null)
                            continue@loop
                        decodePrevious = true
                    }
                    // With settings null the reads chain downward and then stop: index 0 reads all
                    // three lists, 1 reads previous and next, and 2 reads only next. For example,
                    // arriving index 1 leaves index = 0b110 = 6.
                    1 -> decodePrevious = true
                    2 -> {}
                    else -> throw bo(elementIndex)
                }
                if (decodePrevious) {
                    previous = input.a(desc, 1, I5(J7.b), previous) as List<Any?>?
                    index = index or 0b10
                    if (settings != null)
                        continue@loop
                }
                next = input.a(desc, 2, I5(J7.b), next) as List<Any?>?
                index = index or 0b100
                // With settings null, reading element 2 always ends the loop.
                if (settings == null)
                    break@loop
            }
        }
        input.a(desc)
        // The mask goes first and the last argument is null, in the same shape as NamedPair's
        // synthetic constructor call.
        return PackageInfo(index, seen, previous, next, null)
    }

    override fun a(): Array<H5<*>> {
        // Returns the same I5(J7.b) wrapper used for reading, once per element in descriptor
        // order.
        return arrayOf(I5(J7.b), I5(J7.b), I5(J7.b))
    }

    // Decodes the string table from two sources made of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(7)
        var count = 0
        var source = ""
        var length = source.length
        // The first source starts with 7-character chunks and key 102, the second with 19 and key
        // 60, filling seven entries in all.
        var chunkLength = 7
        var position = -1
        var key = 102
        var secondSource = false
        while (true) {
            position++
            table[count++] = decode(key, toChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = source[position].code
                continue
            }
            if (secondSource) break
            source = ""
            length = source.length
            chunkLength = 19
            position = -1
            key = 60
            secondSource = true
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks take this extra XOR with 0x3b.
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 16
                1 -> 52
                2 -> 48
                3 -> 100
                4 -> 12
                5 -> 123
                else -> 59
            }
            // With key 102, index 0 uses 102 xor 16 = 118 and index 3 uses 102 xor 100 = 2.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
