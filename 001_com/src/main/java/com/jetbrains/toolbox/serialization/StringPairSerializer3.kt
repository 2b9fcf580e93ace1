/*
 * Serializes StringPair2 through a descriptor with two elements, built at startup from a decoded
 * text table. serialize gets an output from the encoder, lets StringPair2.writeSelf write the
 * fields, then passes the descriptor back to that output. deserialize either reads both elements
 * in order when input.b() is true, or loops over element indexes until -1. Either way it builds a
 * presence bitmask that the StringPair2 constructor checks.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN,
)
object StringPairSerializer3 : HJ<StringPair2> {

    private val strings: Array<String?>

    override val descriptor: GB

    init {
        // Decodes the obfuscated string table from two length-prefixed blobs.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunkLength = '\u0003'.code
        var key = 6
        var pos = -1
        var lastBlob = false
        while (true) {
            pos++
            table[count++] = decode(key, toChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = blob[pos].code
                continue
            }
            if (lastBlob) break
            blob = ""
            length = blob.length
            chunkLength = '\u0005'.code
            key = 5
            pos = -1
            lastBlob = true
        }
        strings = table
        // Table entry 2 names the descriptor, and entries 0 and 5 are added as its elements in the
        // order of indexes 0 and 1.
        val serialDescriptor = H5(strings[2], this, 2)
        serialDescriptor.a(strings[0], false)
        serialDescriptor.a(strings[5], false)
        descriptor = serialDescriptor
    }

    /**
     * There is one entry per element, in index order.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b, Il.b);

    override fun serialize(encoder: Hf, obj: StringPair2) {
        // encoder.b, writeSelf and output.a all receive the same descriptor, so they share one
        // element layout.
        var descriptor = this.descriptor;
        val output: Hb = encoder.b(descriptor);
        StringPair2.writeSelf(obj, output, descriptor);
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): StringPair2 {
        val loadSerializer: String? = SpaceNodeName.getKey();
        val descriptor = this.descriptor;
        var seen = 0;
        var first: String? = null;
        var second: String? = null;
        val input: G9 = decoder.e(descriptor);
        var decoded = false
        if (input.b()) {
            first = input.i(descriptor, 0);
            second = input.i(descriptor, 1);
            // Integer.MAX_VALUE sets every bit, so both presence checks in StringPair2 pass.
            seen = Integer.MAX_VALUE;
            // With a null key, the indexed loop below still runs after the in-order reads.
            decoded = loadSerializer != null
        }
        if (!decoded) {
            while (true) {
                val i = input.b(descriptor);
                // A null key makes the first read fall through to the second element.
                when (i) {
                    -1 -> break
                    0 -> {
                        first = input.i(descriptor, 0);
                        seen = seen or 1;
                        // The continue skips the read of the second element; with a null key, the
                        // second element is read straight after the first.
                        if (loadSerializer != null) continue;
                    }
                    // Index 1 drops through to the shared read of the second element below.
                    1 -> {}
                    else -> throw bo(i)
                }
                second = input.i(descriptor, 1);
                seen = seen or 0b10;
                // With a null key the loop ends after the second element; otherwise it asks for
                // the next index.
                if (loadSerializer == null) break;
            }
        }
        input.a(descriptor);
        // A missing bit makes the constructor throw; for example, input that yields only index 1
        // gives seen 2, which fails the bit 0 check.
        return StringPair2(seen, first, second, null)
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 17
                1 -> 48
                2 -> 85
                3 -> 10
                4 -> 2
                5 -> 68
                else -> 110
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
