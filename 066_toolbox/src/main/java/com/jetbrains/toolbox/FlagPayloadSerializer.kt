/*
 * Converts GetSettingsAction to and from its serialized form, which has one boolean element at
 * index 0, through a descriptor built once at object initialisation. Writing opens a structure for
 * DESCRIPTOR, lets GetSettingsAction.writeSelf emit the fields and then closes that structure.
 * Reading opens the structure and takes the flag either in one sequential read or by looping over
 * the indices the decoder reports. It then builds the action from a presence mask and the flag.
 * The strings table must be filled before DESCRIPTOR because DESCRIPTOR reads names from it, and
 * property initialisers run in declaration order.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK

object FlagPayloadSerializer : HJ<GetSettingsAction> {
    /**
     * Each character of a block is XORed with the block's key combined with a mask picked by its
     * position modulo 7, and the decoded entries fill the five slots in order.
     */
    private val strings: Array<String> =
            (fun(): Array<String> {
                // Each block packs its entries; every entry after the first is prefixed by its length.
                val blocks = arrayOf(Triple("", 7, 97), Triple("", 7, 73))
                val result = Array(5) { "" }
                var index = 0
                for ((stringData, firstLength, key) in blocks) {
                    var entryLength = firstLength
                    var offset = -1
                    while (true) {
                        // offset starts at -1, so the first increment lands on 0; for later
                        // entries the increment steps over the length prefix.
                        offset++
                        val charArrayOfStringData = stringData.substring(offset, offset + entryLength).toCharArray()
                        // A one-character entry gets an extra XOR before the position mask is
                        // applied.
                        if (charArrayOfStringData.size < 2) {
                            charArrayOfStringData[0] = (charArrayOfStringData[0].code xor 0x14).toChar()
                        }

                        for (x in charArrayOfStringData.indices) {
                            val mask = when (x % 7) {
                                0 -> 67
                                1 -> 38
                                2 -> 125
                                3 -> 14
                                4 -> 94
                                5 -> 54
                                else -> 20
                            }
                            charArrayOfStringData[x] = (charArrayOfStringData[x].code xor (key xor mask)).toChar()
                        }
                        result[index] = String(charArrayOfStringData).intern()
                        index++
                        offset += entryLength
                        if (offset >= stringData.length) break
                        // The character at offset is not text: its char code is the length of the
                        // next entry.
                        entryLength = stringData[offset].code
                    }
                }
                return result
            })()

    /**
     * Registers one element named by strings[1] and passes true as the flag to a, where both text
     * serializers pass false.
     */
    private val DESCRIPTOR = H5(strings[2], FlagPayloadSerializer, 1).also { it.a(strings[1], true) }

    override val descriptor: GB
        get() = DESCRIPTOR

    override fun serialize(encoder: Hf, value: GetSettingsAction) {
        val serialDesc = DESCRIPTOR
        val output = encoder.b(serialDesc)
        GetSettingsAction.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    /**
     * If the sequential read happens, bits becomes Int.MAX_VALUE. In the loop, index 0 sets bit 0,
     * so bits ends as 1. If index 0 never appears, bits stays 0 and localFlag stays false.
     */
    override fun deserialize(decoder: Hd): GetSettingsAction {
        val decodedStrings = ApplicationStrings.decodedStrings
        var bits = 0
        val serialDesc = DESCRIPTOR
        val input = decoder.e(serialDesc)
        var localFlag = false
        // decodedStrings decides whether the index loop runs after a sequential read and whether it stops after field 0.
        var sequentialOnly = false
        if (input.b()) {
            localFlag = input.a(serialDesc, 0)
            bits = Int.MAX_VALUE
            sequentialOnly = decodedStrings == null
        }
        if (!sequentialOnly) {
            while (true) {
                // -1 ends the loop, 0 reads the flag, and any other index throws bo carrying that
                // index.
                val index = input.b(serialDesc)
                when (index) {
                    -1 -> break
                    0 -> {
                        bits = bits or 1
                        localFlag = input.a(serialDesc, 0)
                        if (decodedStrings != null) break
                    }
                    else -> throw bo(index)
                }
            }
        }
        // The structure is closed on every path that returns a value.
        input.a(serialDesc)
        return GetSettingsAction(bits, localFlag, null)
    }

    /**
     * One child serializer, HD.b, for the single boolean element.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf(HD.b)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
