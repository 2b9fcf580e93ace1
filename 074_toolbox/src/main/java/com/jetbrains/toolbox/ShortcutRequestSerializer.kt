/*
 * Converts ShortcutRequest values, which have a String at index 0 and a Boolean at index 1, to and
 * from encoder and decoder objects. Writing hands the fields to ShortcutRequest.write between
 * opening and closing the output. Reading gathers both fields plus a bit mask of the ones seen,
 * then calls the ShortcutRequest constructor. The descriptor is built from propertyNames entries,
 * so that list must be filled before init runs.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IX
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Jo
import c.b.d.Ju
import c.b.d.Jv

@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
object ShortcutRequestSerializer : Ju<ShortcutRequest> {
    
    override val descriptor : Im
    
    private val propertyNames: Array<String> = ArrayList<String>().apply {
        unpack(this, "", 5, 13)
        unpack(this, "", 11, 113)
    }.toTypedArray()
    
    override fun serialize(encoder: I1, obj: ShortcutRequest) {
        val output: IX = encoder.b(descriptor)
        ShortcutRequest.write(obj, output, descriptor)
        output.a(descriptor)
    }
    
    override fun b(): Array<H5<*>> = Jv.a(this)
    
    override fun deserialize(decoder: IZ): ShortcutRequest {
        val localDescriptor = descriptor
        var bitMask0 = 0
        var local0:String? = null
        var local1 = false
        
        var endOfLoop = dO.c()
        
        decoder.e(localDescriptor).let { input ->
            var readElements = true
            if (input.b()) {
                local0 = input.i(localDescriptor, 0)
                local1 = input.a(localDescriptor, 1)
                bitMask0 = Int.MAX_VALUE
                // After the direct read, the loop still runs only when endOfLoop is 0. This is the
                // opposite sense from SessionRequestSerializer.
                readElements = endOfLoop == 0
            }
            // Trace with endOfLoop nonzero: index 0 reads the string and continues, and index 1
            // reads the boolean and loops, until -1 breaks. With endOfLoop 0, index 0 reads both
            // fields and breaks, and index 1 reads the boolean and breaks. Other indices throw
            // bo(index).
            if (readElements) {
                while (true) {
                    val index = input.b(localDescriptor)
                    when (index) {
                        -1 -> {
                            break
                        }
                        0 -> {
                            local0 = input.i(localDescriptor, 0)
                            bitMask0 = bitMask0 or 0x00000001
                            if (endOfLoop != 0) {
                                continue
                            }
                        }
                        1 -> {
                        }
                        else -> throw bo(index)
                    }
                    local1 = input.a(localDescriptor, 1)
                    // Seeing both indices in the loop gives bitMask0 = 3, whereas the direct read
                    // above gives Int.MAX_VALUE.
                    bitMask0 = bitMask0 or 0x00000002
                    if (endOfLoop == 0) {
                        break
                    }
                }
            }
            input.a(localDescriptor)
        }
        return ShortcutRequest(bitMask0, local0, local1, null)
    }
    
    /**
     * Holds one entry per field, ordered like indices 0 and 1 in deserialize.
     */
    override fun a(): Array<H5<*>> = arrayOf(
            J7.b, Jo.b
    )
    
    init {
        // Uses entry 2 of propertyNames and then entries 4 and 5, so the list must hold at least
        // six strings.
        descriptor = JQ(propertyNames[2], this, 2).apply {
            a(propertyNames[4], false)
            a(propertyNames[5], false)
        }
    }

    // Decodes consecutive encrypted chunks; every chunk after the first is preceded by its length.
    private fun unpack(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
        var length = firstLength
        var start = 0
        while (true) {
            target.add(decode(key, toChars(packed.substring(start, start + length))))
            start += length
            if (start >= packed.length) {
                return
            }
            length = packed[start].code
            start++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // The single-char XOR uses 9, the same value as the mask at index 6.
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 101
                1 -> 29
                2 -> 101
                3 -> 90
                4 -> 49
                5 -> 58
                else -> 9
            }
            // Masks repeat every seven chars. With key 13, index 0 is XORed with 13 xor 101 = 104,
            // and a second pass with the same key restores the input.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
