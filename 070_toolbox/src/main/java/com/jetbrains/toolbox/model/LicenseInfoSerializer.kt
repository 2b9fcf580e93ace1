/*
 * Converts LicenseInfo to and from the form given by descriptor, which lists six elements in
 * constructor order. serialize opens an output for that descriptor, hands field writing to
 * LicenseInfo.write$Self, and then calls output.a(serialDesc). deserialize either reads all six
 * elements in order or loops over the indices the input reports. It records each element it sees
 * in a bit mask, then fills unread optional fields with LicenseInfo's defaults. a() returns the
 * element serializers in the same index order.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bn
import c.b.bo
import c.b.c.Ha
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object LicenseInfoSerializer : HL<LicenseInfo> {
    /**
     * Decoded once in init. descriptor is declared after this and builds its names from it, so the
     * declaration order matters.
     */
    private val strings: Array<String>

    init {
        // The string table is packed in two segments of length-prefixed chunks
        val obfuscated = arrayOfNulls<String>(10)
        var obfuscatedIndex = 0
        var key = ""
        var firstModulo = key.length
        var moduloToUse = 10
        var decodeKey = 53
        var secondSegment = false
        var firstIndex = -1
        while (true) {
            firstIndex++
            val subStringFrom = key.substring(firstIndex, firstIndex + moduloToUse)
            obfuscated[obfuscatedIndex++] = decodeString(decodeKey, toDecodeChars(subStringFrom))
            firstIndex += moduloToUse
            if (firstIndex < firstModulo) {
                moduloToUse = key[firstIndex].code
            } else if (!secondSegment) {
                secondSegment = true
                key = ""
                firstModulo = key.length
                moduloToUse = 10
                decodeKey = 14
                firstIndex = -1
            } else {
                break
            }
        }
        strings = obfuscated as Array<String>
    }

    /**
     * Six elements, indices 0 to 5. The false/true flags line up with LicenseInfo, where element
     * 0, licenseRequired, is the only one without a default.
     */
    override val descriptor: GD = H7(strings[7], this, 6).apply {
        this.a(strings[9], false)
        this.a(strings[0], true)
        this.a(strings[8], true)
        this.a(strings[3], true)
        this.a(strings[4], true)
        this.a(strings[1], true)
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun serialize(encoder: Hh, value: LicenseInfo) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        LicenseInfo.`write$Self`(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hf): LicenseInfo {
        // Bit n means element n was read: 1 is licenseRequired, 2 is salesCode, and so on up to 32
        // for majorReleaseDate.
        var bitField0_ = 0
        val serialDesc = descriptor
        var licenseRequired = false
        var salesCode: String? = null
        var isPartOf: String? = null
        var salesCodesEditions: List<String>? = null
        var buyUrl: String? = null
        var majorReleaseDate: String? = null
        val input: Ha = decoder.e(serialDesc)
        val updateMode = input.b()
        // When input.b() is true, the elements are read directly in index order with no index
        // loop, and every field counts as present.
        if (updateMode) {
            licenseRequired = input.a(serialDesc, 0)
            salesCode = input.i(serialDesc, 1)
            isPartOf = input.i(serialDesc, 2)
            @Suppress("UNCHECKED_CAST") val typeSerial1: Gl<String> =
                (In.b as Gl<String>)
            salesCodesEditions = input.a(serialDesc, 3, Hl<String>(typeSerial1)) as List<String>
            buyUrl = input.i(serialDesc, 4)
            majorReleaseDate = input.i(serialDesc, 5)
            // 63 is 1+2+4+8+16+32, which marks all six elements as read.
            bitField0_ = 63
        }
        if (!updateMode) {
            loop@ while (true) {
                // -1 ends the loop. Indices may arrive in any order, and a repeated index
                // overwrites the earlier value.
                val index = input.b(serialDesc)
                if (index == -1) break@loop
                when (index) {
                    0 -> {
                        licenseRequired = input.a(serialDesc, 0)
                        bitField0_ = bitField0_ or 1
                    }

                    1 -> {
                        salesCode = input.i(serialDesc, 1)
                        bitField0_ = bitField0_ or 2
                    }

                    2 -> {
                        isPartOf = input.i(serialDesc, 2)
                        bitField0_ = bitField0_ or 4
                    }

                    3 -> {
                        @Suppress("UNCHECKED_CAST") val typeSerial1: Gl<String> =
                            (In.b as Gl<String>)
                        salesCodesEditions =
                            input.a(serialDesc, 3, Hl<String>(typeSerial1), salesCodesEditions) as List<String>
                        bitField0_ = bitField0_ or 8
                    }

                    4 -> {
                        buyUrl = input.i(serialDesc, 4)
                        bitField0_ = bitField0_ or 16
                    }

                    5 -> {
                        majorReleaseDate = input.i(serialDesc, 5)
                        bitField0_ = bitField0_ or 32
                    }

                    else -> throw bo(
                        index
                    )
                }
            }
        }
        // Runs after every element has been consumed and before the required-field check.
        input.a(serialDesc)
        // license_is_required has no default
        if ((bitField0_ and 1) == 0) {
            // The message comes from LicenseInfo's own table, not from this object's strings.
            throw bn(LicenseInfo.strings[9])
        }
        // An optional field that is still null was never read and falls back to LicenseInfo's
        // default. For example, with bit 16 unset, buyUrl stays null and becomes "".
        return LicenseInfo(
            licenseRequired as Boolean,
            salesCode as String? ?: "",
            isPartOf as String? ?: "",
            salesCodesEditions as List<String>?
                ?: listOf(),
            buyUrl as String? ?: "",
            majorReleaseDate as String? ?: ""
        )
    }

    override fun a(): Array<Gl<*>> {
        // Order must match the element indices: HF.b for 0, In.b for the String elements 1, 2, 4
        // and 5, and Hl over In.b for the list at 3.
        @Suppress("UNCHECKED_CAST") val typeSerial1: Gl<String> = (In.b as Gl<String>)
        return arrayOf(
            HF.b, In.b, In.b, Hl<String>(
                typeSerial1
            ), In.b, In.b
        )
    }

    private fun toDecodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk gets this extra XOR before the shared pass.
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 characters and is combined with the segment's key, so the
            // same input character decodes differently by position.
            val mask = when (index % 7) {
                0 -> 2
                1 -> 37
                2 -> 36
                3 -> 46
                4 -> 15
                5 -> 94
                else -> 85
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
