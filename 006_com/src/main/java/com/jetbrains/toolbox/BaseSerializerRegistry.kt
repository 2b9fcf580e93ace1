/*
 * Builds the polymorphic serializer for the sealed BaseRequest hierarchy by pairing each subclass
 * with its serializer. The serial names come from a string table that is filled once, when the
 * object initializes. To fill it, decodeStrings cuts each packed block into pieces and runs every
 * piece through prepare and then decode. createBaseSerializer only indexes into that finished
 * array. Singleton subclasses get a library ObjectSerializer named from the table, while payload
 * subclasses use their own serializer objects.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

@OptIn(InternalSerializationApi::class)
object BaseSerializerRegistry {

    /**
     * Filled when the object is first accessed, so decoding happens once. It must hold 18 entries,
     * because createBaseSerializer reads indices 0 through 17, each exactly once: index 7 names
     * the sealed base and the other 17 name the 17 singleton subclasses.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Returns a new serializer on each call. The class array and the serializer array are matched
     * by position, so adding or moving a subclass means making the same change at the same index
     * in both arrays, which hold 52 entries each. For example, FusEvent is at position 17 of the
     * first array and FusEventSerializer at position 17 of the second.
     */
    fun createBaseSerializer(): KSerializer<BaseRequest> =
        SealedClassSerializer(
            strings[7],
            BaseRequest::class,
            arrayOf(
                SingletonRequest00::class,   SingletonRequest01::class,   PayloadRequest02::class,     SingletonRequest03::class,
                PayloadRequest04::class,     SingletonRequest05::class,   SingletonRequest06::class,   SingletonRequest07::class,
                SingletonRequest08::class,   PayloadRequest09::class,     PayloadRequest10::class,     PayloadRequest11::class,
                PayloadRequest12::class,     SingletonRequest13::class,   SingletonRequest14::class,   PayloadRequest15::class,
                SingletonRequest16::class,   FusEvent::class,             SingletonRequest18::class,   SingletonRequest19::class,
                PayloadRequest20::class,     PayloadRequest21::class,     PayloadRequest22::class,     SingletonRequest23::class,
                SingletonRequest24::class,   PayloadRequest25::class,     PayloadRequest26::class,     SingletonRequest27::class,
                PayloadRequest28::class,     PayloadRequest29::class,     PayloadRequest30::class,     PayloadRequest31::class,
                PayloadRequest32::class,     PayloadRequest33::class,     PayloadRequest34::class,     PayloadRequest35::class,
                PayloadRequest36::class,     SingletonRequest37::class,   PayloadRequest38::class,     DowngradeApplication::class,
                PayloadRequest40::class,     PayloadRequest41::class,     PayloadRequest42::class,     PayloadRequest43::class,
                PayloadRequest44::class,     PayloadRequest45::class,     PayloadRequest46::class,     PayloadRequest47::class,
                PayloadRequest48::class,     PayloadRequest49::class,     PayloadRequest50::class,     SingletonRequest51::class
            ),
            arrayOf(
                ObjectSerializer(strings[8], SingletonRequest00),
                ObjectSerializer(strings[3], SingletonRequest01),
                PayloadRequest02Serializer,
                ObjectSerializer(strings[15], SingletonRequest03),
                PayloadRequest04Serializer,
                ObjectSerializer(strings[5], SingletonRequest05),
                ObjectSerializer(strings[12], SingletonRequest06),
                ObjectSerializer(strings[0], SingletonRequest07),
                ObjectSerializer(strings[16], SingletonRequest08),
                PayloadRequest09Serializer,
                PayloadRequest10Serializer,
                PayloadRequest11Serializer,
                PayloadRequest12Serializer,
                ObjectSerializer(strings[4], SingletonRequest13),
                ObjectSerializer(strings[14], SingletonRequest14),
                PayloadRequest15Serializer,
                ObjectSerializer(strings[6], SingletonRequest16),
                FusEventSerializer,
                ObjectSerializer(strings[2], SingletonRequest18),
                ObjectSerializer(strings[17], SingletonRequest19),
                PayloadRequest20Serializer,
                PayloadRequest21Serializer,
                PayloadRequest22Serializer,
                ObjectSerializer(strings[11], SingletonRequest23),
                ObjectSerializer(strings[10], SingletonRequest24),
                PayloadRequest25Serializer,
                PayloadRequest26Serializer,
                ObjectSerializer(strings[1], SingletonRequest27),
                PayloadRequest28Serializer,
                PayloadRequest29Serializer,
                PayloadRequest30Serializer,
                PayloadRequest31Serializer,
                PayloadRequest32Serializer,
                PayloadRequest33Serializer,
                PayloadRequest34Serializer,
                PayloadRequest35Serializer,
                PayloadRequest36Serializer,
                ObjectSerializer(strings[13], SingletonRequest37),
                PayloadRequest38Serializer,
                DowngradeApplicationSerializer,
                PayloadRequest40Serializer,
                PayloadRequest41Serializer,
                PayloadRequest42Serializer,
                PayloadRequest43Serializer,
                PayloadRequest44Serializer,
                PayloadRequest45Serializer,
                PayloadRequest46Serializer,
                PayloadRequest47Serializer,
                PayloadRequest48Serializer,
                PayloadRequest49Serializer,
                PayloadRequest50Serializer,
                ObjectSerializer(strings[9], SingletonRequest51)
            )
        ).also {
            // Runs after construction and before the serializer is returned. Only when
            // DebugFlags.stringTable() is non-null does it set BaseRequest.lastCode to one more
            // than BaseRequest.fallbackCode, so a fallbackCode of 5 gives lastCode 6.
            if (DebugFlags.stringTable() != null) {
                val fallbackCode = BaseRequest.fallbackCode
                BaseRequest.lastCode = fallbackCode + 1
            }
        }

    // Each packed block holds its strings back to back; every string after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Sized for the total across both blocks. More pieces would throw
        // ArrayIndexOutOfBoundsException, while fewer would leave null slots that the unchecked
        // cast at the end does not detect.
        val result = arrayOfNulls<String>(18)
        var count = 0
        // Each triple gives a packed block, the length of its first string and the key for every
        // string in that block. Blocks are read in order, so the first block's strings take the
        // lowest indices.
        for ((packed, firstLength, key) in arrayOf(Triple("", 10, 59), Triple("", 16, 58))) {
            var length = firstLength
            var offset = 0
            // Take a block of 7 characters with firstLength 3 whose character at offset 3 has code
            // 3. The first piece is characters 0 to 2, the next length is read at offset 3, the
            // second piece is characters 4 to 6, and the offset then reaches 7, which ends the
            // block.
            while (true) {
                result[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                // The block ends once the offset reaches its length, so the last string has no
                // length character after it.
                if (offset >= packed.length) {
                    break
                }
                // The length is a single character code, so one piece can be at most 65535
                // characters long.
                length = packed[offset].code
                offset++
            }
        }
        // The cast does not check elements; it relies on the loop having filled every slot.
        return result as Array<String>
    }

    /**
     * Only one-character pieces are changed here. Their sole character is XORed with 0x31, which
     * equals the mask decode uses at index 6, and longer pieces pass through unchanged.
     */
    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with the block key combined with a position mask that repeats every
     * 7 characters, so index 9 uses the mask for 9 % 7 = 2, which is 109. Applying the same XOR
     * twice restores the input.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 14
                1 -> 15
                2 -> 109
                3 -> 52
                4 -> 125
                5 -> 110
                else -> 49
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern returns the JVM's pooled instance, so equal decoded names share one String
        // object.
        return String(chars).intern()
    }

}
