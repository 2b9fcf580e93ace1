/*
 * Serializes and deserializes TokenResponse field by field, using a descriptor built once from
 * strings that are XOR-decoded when the object loads. serialize hands the field writes to
 * TokenResponse.write. deserialize reads fields either in fixed order or by index until -1,
 * records each one in a bitmask and passes that mask to TokenResponse's bitmask constructor.
 * Property initializers and the init block run top to bottom, so strings is filled before
 * cachedDescriptor and its ten entries are created.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HW
import c.b.d.Il

public object TokenResponseSerializer :HJ<com.jetbrains.toolbox.serialization.TokenResponse> {

    // Descriptor names are stored encoded and decoded once when the object loads.
    private val strings: Array<String> = decodeStrings()

    /**
     * The 10 matches the ten TokenResponse fields and the ten a(...) calls in the init block
     * below.
     */
    private val cachedDescriptor =H5(strings[1] ,this, 10 )



    /**
     * One call per field, taking strings indices 10, 13, 9, 3, 7, 6, 2, 0, 8 and 5 in that order.
     */
    init { cachedDescriptor.a(strings[10] , true )
            cachedDescriptor.a(strings[13] , true )
            cachedDescriptor.a(strings[9] , true )
            cachedDescriptor.a(strings[3] , true )
            cachedDescriptor.a(strings[7] , true )
            cachedDescriptor.a(strings[6] , true )
            cachedDescriptor.a(strings[2] , true )
            cachedDescriptor.a(strings[0] , true )
            cachedDescriptor.a(strings[8] , true )
            cachedDescriptor.a(strings[5] , true )
        }

    override val descriptor: GB get() = cachedDescriptor

    // Type parameter serializers
    override fun b(): Array<Gj<*>>  {
            return HK.a(this)
        }

    override fun serialize(encoder: Hf, value:com.jetbrains.toolbox.serialization.TokenResponse)  {
            // write runs on compositeOutput between encoder.b and compositeOutput.a, so all ten
            // fields go through the same object.
            val compositeOutput= encoder.b(descriptor)
            TokenResponse.write(value, compositeOutput, cachedDescriptor)
            compositeOutput.a(cachedDescriptor)
            return
        }

    override fun deserialize(decoder: Hd):com.jetbrains.toolbox.serialization.TokenResponse   {
            var bitMask0 = 0

            var local0: String? = null
            var local1: String? = null
            var local2: String? = null
            var local3: String? = null
            var local4: String? = null
            var local5: String? = null
            var local6: String? = null
            var local7: Long? = null
            var local8: Long? = null
            var local9: Long? = null
            val inputClassDesc= decoder.e(cachedDescriptor)
            // When b() is true, each index from 0 to 9 is read once in order and every bit is set,
            // giving bitMask0 = 0x3FF.
            if (inputClassDesc.b()) {
            local0 = inputClassDesc.b(cachedDescriptor, 0, Il) as String?
            bitMask0 = bitMask0 or (1 shl 0 )
            local1 = inputClassDesc.b(cachedDescriptor, 1, Il) as String?
            bitMask0 = bitMask0 or (1 shl 1 )
            local2 = inputClassDesc.b(cachedDescriptor, 2, Il) as String?
            bitMask0 = bitMask0 or (1 shl 2 )
            local3 = inputClassDesc.b(cachedDescriptor, 3, Il) as String?
            bitMask0 = bitMask0 or (1 shl 3 )
            local4 = inputClassDesc.b(cachedDescriptor, 4, Il) as String?
            bitMask0 = bitMask0 or (1 shl 4 )
            local5 = inputClassDesc.b(cachedDescriptor, 5, Il) as String?
            bitMask0 = bitMask0 or (1 shl 5 )
            local6 = inputClassDesc.b(cachedDescriptor, 6, Il) as String?
            bitMask0 = bitMask0 or (1 shl 6 )
            local7 = inputClassDesc.b(cachedDescriptor, 7, HW) as Long?
            bitMask0 = bitMask0 or (1 shl 7 )
            local8 = inputClassDesc.b(cachedDescriptor, 8, HW) as Long?
            bitMask0 = bitMask0 or (1 shl 8 )
            local9 = inputClassDesc.b(cachedDescriptor, 9, HW) as Long?
            bitMask0 = bitMask0 or (1 shl 9 )
            } else {
            loop@while (true) {
            // Indices may arrive in any order. -1 ends the loop, and any index outside 0 to 9
            // throws bo with that index.
            when (val index= inputClassDesc.b(cachedDescriptor)) {
            0 ->  {
            // The current local value is passed along, so a repeated index receives the earlier
            // value as its last argument.
            local0 = inputClassDesc.b(cachedDescriptor, 0, Il, local0) as String?
            bitMask0 = bitMask0 or (1 shl 0 )
            }
            1 ->  {
            local1 = inputClassDesc.b(cachedDescriptor, 1, Il, local1) as String?
            bitMask0 = bitMask0 or (1 shl 1 )
            }
            2 ->  {
            local2 = inputClassDesc.b(cachedDescriptor, 2, Il, local2) as String?
            bitMask0 = bitMask0 or (1 shl 2 )
            }
            3 ->  {
            local3 = inputClassDesc.b(cachedDescriptor, 3, Il, local3) as String?
            bitMask0 = bitMask0 or (1 shl 3 )
            }
            4 ->  {
            local4 = inputClassDesc.b(cachedDescriptor, 4, Il, local4) as String?
            bitMask0 = bitMask0 or (1 shl 4 )
            }
            5 ->  {
            local5 = inputClassDesc.b(cachedDescriptor, 5, Il, local5) as String?
            bitMask0 = bitMask0 or (1 shl 5 )
            }
            6 ->  {
            local6 = inputClassDesc.b(cachedDescriptor, 6, Il, local6) as String?
            bitMask0 = bitMask0 or (1 shl 6 )
            }
            7 ->  {
            local7 = inputClassDesc.b(cachedDescriptor, 7, HW, local7) as Long?
            bitMask0 = bitMask0 or (1 shl 7 )
            }
            8 ->  {
            local8 = inputClassDesc.b(cachedDescriptor, 8, HW, local8) as Long?
            bitMask0 = bitMask0 or (1 shl 8 )
            }
            9 ->  {
            local9 = inputClassDesc.b(cachedDescriptor, 9, HW, local9) as Long?
            bitMask0 = bitMask0 or (1 shl 9 )
            }
            -1 ->  break@loop
            else -> throw bo(index)
            }
            }
            }
            // Reached on both paths only after reading finishes, and before the instance is built.
            inputClassDesc.a(cachedDescriptor)
            // Only fields whose bit is set are kept. For example, seeing indices 0 and 8 gives
            // bitMask0 = 0x101, which keeps accessToken and expiresIn.
            return com.jetbrains.toolbox.serialization.TokenResponse(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, null)
        }

    // Child serializers
    public override fun a(): Array<Gj<*>>  {
        // Seven entries wrap Il and three wrap HW, in the same order as the field indices used by
        // write and deserialize.
        return arrayOf(
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(Il),
            Gx.a(HW),
            Gx.a(HW),
            Gx.a(HW))
        }

    private fun decodeStrings(): Array<String> {
        // Results are appended in decode order, first part before second, so a string's list
        // position is the n used in strings[n].
        val result = ArrayList<String>(14)
        decodePart("", 11, 86, result)
        decodePart("", 7, 28, result)
        return result.toTypedArray()
    }

    // Each part holds chunks, every chunk after the first preceded by its length as a char.
    private fun decodePart(part: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // After each chunk, the char at index gives the next chunk's length and is skipped. For
        // example, 3 chars, a char of code 2, then 2 chars yield chunks of 3 and 2. A length that
        // runs past the end makes substring throw.
        var length = firstLength
        var index = 0
        while (true) {
            into.add(decode(key, prepare(part.substring(index, index + length))))
            index += length
            if (index >= part.length) return
            length = part[index].code
            index++
        }
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        // Only one-character chunks get an extra XOR with 0x42 before decode. An empty chunk also
        // enters this branch, where chars[0] throws.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x42).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven positions. For i = 9, 9 % 7 = 2 picks 92, and with key
            // 86 that char is XORed with 86 xor 92 = 10.
            val mask = when (i % 7) {
                0 -> 70
                1 -> 119
                2 -> 92
                3 -> 116
                4 -> 25
                5 -> 12
                else -> 66
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(chars).intern()
    }

    }
