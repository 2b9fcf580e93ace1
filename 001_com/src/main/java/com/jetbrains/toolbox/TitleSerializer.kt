/*
 * Reads and writes OpenLink values as one nullable string field through the HJ interface. init
 * decodes a two-part scrambled table of names and builds descriptor from entries 4 and 1. Kotlin
 * runs init on first access to the object, so descriptor is ready before deserialize or serialize
 * use it. deserialize collects the field by index and passes a presence mask to the constructor,
 * while serialize leaves the writing to OpenLink.writeSelf.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object TitleSerializer : HJ<OpenLink> {

    /**
     * Assigned once at the end of init and used by every read and write call.
     */
    override val descriptor: GB

    init {
        // Decodes the scrambled string table; every chunk after the first is prefixed by its length
        val strings = Array(5) { "" }
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = 7
        // Starts one before the first character because the loop increments before taking each
        // chunk.
        var position = -1
        var key = 3
        var secondPart = false
        while (true) {
            position++
            val chunk = source.substring(position, position + chunkLength)
            strings[count++] = unscramble(key, toCharArray(chunk))
            position += chunkLength
            // A remaining character supplies the next chunk length; the second source starts with
            // length 7 and key 108, and running out of it ends the loop.
            if (position < sourceLength) {
                chunkLength = source[position].code
            } else if (!secondPart) {
                source = ""
                sourceLength = source.length
                chunkLength = 7
                position = -1
                key = 108
                secondPart = true
            } else {
                break
            }
        }
        // The count 1 matches the single field that deserialize and a() handle.
        val generated = H5(strings[4], this, 1)
        generated.a(strings[1], false)
        descriptor = generated
    }

    private fun toCharArray(x: String): CharArray {
        val chars = x.toCharArray()
        // Single-character chunks get an extra xor with 126, the value unscramble uses at
        // positions where i % 7 is 6.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 126).toChar()
        }

        return chars
    }

    private fun unscramble(k: Int, value: CharArray): String {
        for (i in value.indices) {
            // Position keys repeat every seven characters; with k = 3 the character at index 0 is
            // xored with 3 xor 54 = 53.
            val key = i % 7

            var k2 = 126
            if (key == 0) {
                k2 = 54
            } else if (key == 1) {
                k2 = 121
            } else if (key == 2) {
                k2 = 74
            } else if (key == 3) {
                k2 = 83
            } else if (key == 4) {
                k2 = 46
            } else if (key == 5) {
                k2 = 20
            }

            value[i] = (value[i].code xor (k xor k2)).toChar()
        }
        return String(value).intern()
    }

    override fun deserialize(decoder: Hd): OpenLink {
        // Guard value that steers the decoding loop below
        val guard = Guard.stringCache()
        val desc: GB = descriptor
        var mask = 0
        var text: String? = null
        val input: G9 = decoder.e(desc)
        var readLoop = true
        // When true, index 0 is read directly and mask is set to Int.MAX_VALUE; with a null guard
        // the loop is skipped.
        if (input.b()) {
            text = input.i(desc, 0)
            mask = Int.MAX_VALUE
            if (guard == null) {
                readLoop = false
            }
        }
        if (readLoop) {
            while (true) {
                val index: Int = input.b(desc)
                // -1 ends the loop; if index 0 was never seen, text stays null and mask stays 0.
                if (index == -1) {
                    break
                }
                if (index == 0) {
                    text = input.i(desc, 0)
                    // Bit 1 marks that text arrived.
                    mask = mask or 1
                    // A non-null guard ends the loop after the field is read; otherwise reading
                    // continues until -1.
                    if (guard != null) {
                        break
                    }
                } else {
                    // Any index other than -1 and 0 throws bo with the index.
                    throw bo(index)
                }
            }
        }
        // Called once after reading, whichever path ran.
        input.a(desc)
        return OpenLink(mask, text, null)
    }

    override fun serialize(encoder: Hf, value: OpenLink) {
        val desc: GB = descriptor
        val output: Hb = encoder.b(desc)
        // Field writing is left to the value, between opening output and calling output.a.
        OpenLink.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun a(): Array<Gj<*>> {
        // One entry for the single string field.
        return arrayOf<Gj<*>>(Il)
    }
}
