/*
 * Reads and writes DisplayOptions as a structure of four required elements, two booleans followed
 * by two strings. The structure's serial name and element names come from the STRINGS table, which
 * is unmasked once from two packed blocks, so STRINGS must be initialized before DESCRIPTOR.
 * Writing is handed to DisplayOptions.write. Reading records which elements arrived in a bit mask,
 * and that mask goes to the DisplayOptions constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object RecordSerializer3 : GeneratedSerializer<DisplayOptions> {
    /**
     * Eight slots are filled in order, the first block before the second; the final copy uses !!,
     * so the two loops together must set every slot.
     */
    private val STRINGS: Array<String> = run {
        val tmp = arrayOfNulls<String>(8)
        var idx = 0
        // first block, decoded with key 108
        var raw = ""
        var len = raw.length
        var sIdx = -1
        var size = 5
        // Each pass reads `size` chars after the current index and decodes them into the next
        // slot, then takes the next chunk's length from the code of the char just past that chunk;
        // the loop ends once the index reaches the string's length.
        while (true) {
            sIdx++
            val buf = raw.substring(sIdx, sIdx + size)
            tmp[idx] = xorDecode(108, toXorChars(buf))
            sIdx += size
            idx++
            if (sIdx >= len) break
            size = raw[sIdx].code
        }
        // second block, decoded with key 17
        raw = ""
        len = raw.length
        sIdx = -1
        // The second block uses the same chunking, with a first chunk of 16 chars and key 17.
        size = 16
        while (true) {
            sIdx++
            val buf = raw.substring(sIdx, sIdx + size)
            tmp[idx] = xorDecode(17, toXorChars(buf))
            sIdx += size
            idx++
            if (sIdx >= len) break
            size = raw[sIdx].code
        }
        Array<String>(tmp.size) { tmp[it]!! }
    }
    /**
     * Element indices 0–3 take the names STRINGS[5], [7], [6] and [4] in that order; false marks
     * each element as not optional, and 4 is the element count.
     */
    private val DESCRIPTOR: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[3], this, 4).apply {
        addElement(STRINGS[5], false)
        addElement(STRINGS[7], false)
        addElement(STRINGS[6], false)
        addElement(STRINGS[4], false)
    }

    override val descriptor: SerialDescriptor
        get() = DESCRIPTOR

    /**
     * DisplayOptions.write must emit elements against this same descriptor, because beginStructure
     * and endStructure here use it.
     */
    override fun serialize(encoder: Encoder, value: DisplayOptions) {
        val desc = DESCRIPTOR
        val out = encoder.beginStructure(desc)
        DisplayOptions.write(value, out, desc)
        out.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): DisplayOptions {
        var flags = 0
        var showMenu = false
        var menuWrap = false
        var menuText: String? = null
        var menuPixels: String? = null
        val desc = DESCRIPTOR
        val input = decoder.beginStructure(desc)
        // In sequential mode the format delivers all four elements in index order, so each is read
        // directly and flags becomes Int.MAX_VALUE, which sets every presence bit.
        if (input.decodeSequentially()) {
            showMenu = input.decodeBooleanElement(desc, 0)
            menuWrap = input.decodeBooleanElement(desc, 1)
            menuText = input.decodeStringElement(desc, 2)
            menuPixels = input.decodeStringElement(desc, 3)
            flags = Int.MAX_VALUE
        } else {
            var cont = true
            while (cont) {
                // Indices can arrive in any order, and each one sets its bit (0→1, 1→2, 2→4, 3→8);
                // input holding only elements 0 and 2 ends with flags 1 or 4 = 5. -1 stops the
                // loop, and any other index throws.
                val step = input.decodeElementIndex(desc)
                when (step) {
                    -1 -> cont = false
                    0 -> { showMenu = input.decodeBooleanElement(desc, 0); flags = flags or 1 }
                    1 -> { menuWrap = input.decodeBooleanElement(desc, 1); flags = flags or 2 }
                    2 -> { menuText = input.decodeStringElement(desc, 2); flags = flags or 4 }
                    3 -> { menuPixels = input.decodeStringElement(desc, 3); flags = flags or 8 }
                    else -> throw UnknownFieldException(step)
                }
            }
        }
        input.endStructure(desc)
        // flags tells the constructor which elements were read; strings that were not read are
        // still null at this point.
        return DisplayOptions(flags, showMenu, menuWrap, menuText, menuPixels, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * The order must match the element indices: two booleans, then two strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BooleanSerializer,
        BooleanSerializer,
        StringSerializer,
        StringSerializer
    )
    /**
     * A one-char chunk is XORed with 0x55 before the shared masking; longer chunks pass through
     * unchanged.
     */
    private fun toXorChars(enc: String): CharArray {
        val raw = enc.toCharArray()
        if (raw.size < 2) raw[0] = (raw[0].code xor 0x55).toChar()
        return raw
    }

    /**
     * Each char is XORed with start xor a mask picked by i % 7. For example, at i = 8 with start
     * 108 the mask is 49, so the char is XORed with 108 xor 49 = 93. The result is interned.
     */
    private fun xorDecode(start: Int, chars: CharArray): String {
        val len = chars.size
        for (i in 0 until len) {
            val mask = when (i % 7) {
                0 -> 35
                1 -> 49
                2 -> 73
                3 -> 60
                4 -> 108
                5 -> 50
                else -> 85
            }
            chars[i] = (chars[i].code xor (start xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
