/*
 * Converts SettingsData2 to and from an indexed element stream described by a six-element
 * descriptor. serialize gets an output from encoder.b(descriptor), lets SettingsData2.write emit
 * the fields, and then calls output.a(descriptor), so the field order lives in the data class.
 * deserialize reads the elements either in one fixed pass or by looping over the indices the input
 * reports. It records each element seen as a bit in a mask, and the data class's bitmask
 * constructor uses that mask to reject missing mandatory fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il
import kotlin.aA
import kotlin.oQ
import kotlin.oy

@oy(a = "This synthesized declaration should not be used directly", b = oQ(a = "", b = []), c = aA.HIDDEN)
object SettingsSerializer2 : HJ<SettingsData2> {
    /**
     * Must be initialized before descriptor, because property initializers run top to bottom and
     * the descriptor's element names come from this table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Six elements are registered in index order. The flag is false for the first five and true
     * only for index 5, the one element the data class defaults when absent.
     */
    override val descriptor: GB = H5(strings[3], this, 6).apply {
        a(strings[5], false)
        a(strings[8], false)
        a(strings[7], false)
        a(strings[0], false)
        a(strings[1], false)
        a(strings[4], true)
    }

    override fun serialize(encoder: Hf, value: SettingsData2) {
        val output: Hb = encoder.b(descriptor)
        SettingsData2.write(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * Lists per-element serializers in index order, matching the calls in SettingsData2.write:
     * HD.b for both flags, Gx.a(Il.b) for the three nullable strings, and Hj(Il.b) for the tag
     * list.
     */
    override fun a(): Array<Gj<*>> {
        val stringSerializer = Il.b
        return arrayOf<Gj<*>>(HD.b, HD.b, Gx.a(stringSerializer), Gx.a(stringSerializer), Gx.a(stringSerializer), Hj(stringSerializer))
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun deserialize(decoder: Hd): SettingsData2 {
        val descriptor = this.descriptor
        val items: G9 = decoder.e(descriptor)
        var index = 0
        var enabled = false
        var visible = false
        var title: String? = null
        var url: String? = null
        var label: String? = null
        var tags: List<String>? = null
        // When items.b() is true, all six elements are read in fixed order. index becomes
        // Int.MAX_VALUE, whose low six bits are all set, so every presence check in the
        // constructor passes.
        if (items.b()) {
            enabled = items.a(descriptor, 0)
            visible = items.a(descriptor, 1)
            title = items.b(descriptor, 2, Il.b) as String?
            url = items.b(descriptor, 3, Il.b) as String?
            label = items.b(descriptor, 4, Il.b) as String?
            tags = items.a(descriptor, 5, Hj(Il.b)) as List<String>?
            index = Int.MAX_VALUE
        } else {
            // Otherwise each turn asks items.b(descriptor) for the next element index. -1 ends the
            // loop and anything outside 0 to 5 throws bo. Reading only elements 0, 1 and 5 leaves
            // index = 0x23, so the constructor then throws for the missing title.
            loop@ while (true) {
                when (val i = items.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        enabled = items.a(descriptor, 0)
                        index = index or 1
                    }
                    1 -> {
                        visible = items.a(descriptor, 1)
                        index = index or (1 shl 1)
                    }
                    2 -> {
                        // The value read so far is passed back as the last argument. A repeated
                        // index only sets the same bit again.
                        title = items.b(descriptor, 2, Il.b, title) as String?
                        index = index or (1 shl 2)
                    }
                    3 -> {
                        url = items.b(descriptor, 3, Il.b, url) as String?
                        index = index or (1 shl 3)
                    }
                    4 -> {
                        label = items.b(descriptor, 4, Il.b, label) as String?
                        index = index or (1 shl 4)
                    }
                    5 -> {
                        tags = items.a(descriptor, 5, Hj(Il.b), tags) as List<String>?
                        index = index or (1 shl 5)
                    }
                    else -> throw bo(i)
                }
            }
        }
        // Called once after either reading path, before the constructor runs its presence checks.
        items.a(descriptor)
        // The null last argument fills the constructor's marker parameter.
        return SettingsData2(index, enabled, visible, title, url, label, tags, null)
    }

    // Rebuilds the string table from its two encoded blobs
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Same two-blob scheme as in SettingsData2, but with its own keys and masks, filling ten
        // entries.
        val result = arrayOfNulls<String>(10)
        val count = decodeBlob("", 22, 126, result, 0)
        decodeBlob("", 14, 109, result, count)
        return result as Array<String>
    }

    // Each chunk after the first is prefixed by a char holding its length
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            target[count++] = decode(key, toChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) return count
            length = blob[index].code
            index++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets an extra XOR with 7 before the per-position step.
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Position i uses the mask at i % 7, combined with key by XOR.
            val mask = when (i % 7) {
                0 -> 23
                1 -> 19
                2 -> 6
                3 -> 65
                4 -> 25
                5 -> 121
                else -> 7
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
