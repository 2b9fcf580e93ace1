/*
 * Serializes InstallArguments as a descriptor with three list elements, each using the same list
 * wrapper around the same element type. serialize and the in-order path of deserialize work the
 * same way as for the string pair, with three reads instead of two. On the indexed path, each
 * index from the input picks where a chain of reads starts: the first list, then the second, then
 * the third. Each read sets one bit in seen, and seen goes to the InstallArguments constructor.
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
import c.b.d.Hj
import c.b.d.Il

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN,
)
object ThreeListsSerializer : HJ<InstallArguments> {

    private val strings: Array<String?>

    override val descriptor: GB

    init {
        // Decodes the obfuscated string table from two length-prefixed blobs.
        val table = arrayOfNulls<String>(7)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunkLength = '\u0013'.code
        var key = 83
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
            chunkLength = '\u0017'.code
            key = 68
            pos = -1
            lastBlob = true
        }
        strings = table
        // Table entry 2 names the descriptor, and entries 5, 6 and 0 become elements 0, 1 and 2.
        val serialDescriptor = H5(strings[2], this, 3)
        serialDescriptor.a(strings[5], false)
        serialDescriptor.a(strings[6], false)
        serialDescriptor.a(strings[0], false)
        descriptor = serialDescriptor
    }

    /**
     * The three list serializers match the descriptor's three elements in index order.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Hj(Il.b), Hj(Il.b), Hj(Il.b));

    override fun serialize(encoder: Hf, obj: InstallArguments) {
        var descriptor = this.descriptor;
        val output: Hb = encoder.b(descriptor);
        InstallArguments.writeSelf(obj, output, descriptor);
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): InstallArguments {
        val loadSerializer: String? = SpaceNodeName.getKey();
        val descriptor = this.descriptor;
        var seen = 0;
        var firstList: List<String>? = null;
        var secondList: List<String>? = null;
        var thirdList: List<String>? = null;
        val input: G9 = decoder.e(descriptor);
        var decoded = false
        if (input.b()) {
            firstList = input.a(descriptor, 0, Hj(Il.b));
            secondList = input.a(descriptor, 1, Hj(Il.b));
            thirdList = input.a(descriptor, 2, Hj(Il.b));
            // Integer.MAX_VALUE sets every bit, which covers bits 0 to 2 for all three lists.
            seen = Integer.MAX_VALUE;
            decoded = loadSerializer != null
        }
        if (!decoded) {
            while (true) {
                val i = input.b(descriptor);
                // A null key makes each read fall through to the following elements.
                val start = when (i) {
                    -1 -> break
                    // Any index outside 0 to 2 throws before any list is read.
                    0, 1, 2 -> i
                    else -> throw bo(i)
                }
                // Start 0 reads the first list, start 1 skips to the second, and start 2 reads
                // only the third.
                if (start == 0) {
                    // The list read earlier for this index is passed in with the read.
                    firstList = input.a(descriptor, 0, Hj(Il.b), firstList);
                    seen = seen or 1;
                    // With a non-null key, continue fetches the next index instead of going on to
                    // the second list.
                    if (loadSerializer != null) continue;
                }
                if (start <= 1) {
                    secondList = input.a(descriptor, 1, Hj(Il.b), secondList);
                    seen = seen or 0b10;
                    if (loadSerializer != null) continue;
                }
                thirdList = input.a(descriptor, 2, Hj(Il.b), thirdList);
                // Bit 2 marks the third list, so reading all three lists gives seen 7.
                seen = seen or 0b100;
                // With a null key, one pass through the chain ends the loop.
                if (loadSerializer == null) break;
            }
        }
        input.a(descriptor);
        return InstallArguments(seen, firstList, secondList, thirdList, null)
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A single-character chunk gets an extra xor with 0x1f before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The masks cycle every seven characters and are combined with key by xor.
            val mask = when (index % 7) {
                0 -> 4
                1 -> 49
                2 -> 84
                3 -> 114
                4 -> 58
                5 -> 86
                else -> 31
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
